// Stand-in for the reports upload tool's repackaged CSV library: writes fields one by one through Apache Commons CSV.
package zr.org.apache.commons.csv;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.csv.CSVFormat;

public class CSVPrinter {

    private final Writer out;
    private org.apache.commons.csv.CSVPrinter printer;

    public CSVPrinter(Writer out) throws IOException {
        this.out = out;
        setStrategy(new CSVStrategy(',', '"', '\0'));
    }

    /** A comment character of '\0' marks no comment lines. */
    public void setStrategy(CSVStrategy strategy) throws IOException {
        CSVFormat.Builder format = CSVFormat.DEFAULT.builder().setDelimiter(strategy.delimiter).setQuote(strategy.encapsulator).setRecordSeparator("\n");
        if (strategy.commentStart != '\0') {
            format.setCommentMarker(strategy.commentStart);
        }
        printer = new org.apache.commons.csv.CSVPrinter(out, format.get());
    }

    public void print(String value) throws IOException {
        printer.print(value);
    }

    public void println() throws IOException {
        printer.println();
    }
}
