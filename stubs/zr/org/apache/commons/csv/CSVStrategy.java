// Stand-in for the reports upload tool's repackaged CSV library: the delimiter, quote and comment characters of a CSV file.
package zr.org.apache.commons.csv;

public class CSVStrategy {

    final char delimiter;
    final char encapsulator;
    final char commentStart;

    public CSVStrategy(char delimiter, char encapsulator, char commentStart) {
        this.delimiter = delimiter;
        this.encapsulator = encapsulator;
        this.commentStart = commentStart;
    }
}
