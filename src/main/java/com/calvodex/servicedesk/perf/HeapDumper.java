package com.calvodex.servicedesk.perf;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes heap dumps of this JVM to the HeapDump folder of the working directory (bin).
 */
public class HeapDumper {

    private static final Logger LOGGER = Logger.getLogger(HeapDumper.class.getName());
    private static final HeapDumper INSTANCE = new HeapDumper();

    public static HeapDumper getInstance() {
        return INSTANCE;
    }

    /** Dumps the live objects to HeapDump/HeapDump_<time>.hprof. */
    public synchronized void dumpHeap() throws IOException {
        File dir = new File(System.getProperty("user.dir"), "HeapDump");
        dir.mkdirs();
        File file = new File(dir, "HeapDump_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
        LOGGER.log(Level.INFO, "Heap dump written to {0}", file);
    }

    /** The number of heap dumps (.hprof files) directly in the folder. */
    public int findHeapDumpFiles(String dirPath) {
        File[] files = new File(dirPath).listFiles((dir, name) -> name.toLowerCase().endsWith(".hprof"));
        return files == null ? 0 : files.length;
    }
}
