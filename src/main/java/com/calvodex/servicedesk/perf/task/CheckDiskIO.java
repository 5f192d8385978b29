/*
 * Measures disk speed by repeating a create, write, read, close and delete cycle on one scratch
 * file, timing each step with System.nanoTime into its own FileOperations accumulator;
 * printDiskIOResult then logs the averages of the list that checkDiskIOStart returns.
 */
package com.calvodex.servicedesk.perf.task;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times the basic file operations on a scratch file in the working directory, to tell a slow disk.
 */
public class CheckDiskIO {

    private static final Logger LOGGER = Logger.getLogger(CheckDiskIO.class.getName());
    private static final CheckDiskIO INSTANCE = new CheckDiskIO();
    private static final int RUNS = 100;

    public static CheckDiskIO getInstance() {
        return INSTANCE;
    }

    /** The average durations of open, write and read (4 KB), close and delete, in that order. */
    public synchronized ArrayList<FileOperations> checkDiskIOStart() throws IOException {
        FileOperations open = new FileOperations("Open");
        FileOperations writeAndRead = new FileOperations("Write&Read");
        FileOperations close = new FileOperations("Close");
        FileOperations delete = new FileOperations("Delete");
        File file = new File(System.getProperty("user.dir"), "diskio.tmp");
        byte[] data = new byte[4096];
        for (int i = 0; i < RUNS; i++) {
            long start = System.nanoTime();
            // Mode "rw" creates the file when it is missing, and the delete at the end of each
            // cycle makes every later open a create.
            RandomAccessFile access = new RandomAccessFile(file, "rw");
            open.add(System.nanoTime() - start);
            start = System.nanoTime();
            access.write(data);
            // Seeks back so readFully reads the 4096 bytes just written into the same array; one
            // span times the write, the seek and the read together.
            access.seek(0);
            access.readFully(data);
            writeAndRead.add(System.nanoTime() - start);
            start = System.nanoTime();
            access.close();
            close.add(System.nanoTime() - start);
            start = System.nanoTime();
            Files.delete(file.toPath());
            delete.add(System.nanoTime() - start);
        }
        return new ArrayList<>(List.of(open, writeAndRead, close, delete));
    }

    public void printDiskIOResult(ArrayList<FileOperations> fileOperations) {
        StringBuilder text = new StringBuilder("Disk I/O averages of " + RUNS + " runs in nanoseconds:");
        for (FileOperations operation : fileOperations) {
            // Example: if the Open steps total 2_500_000 ns over 100 runs, the line reads "Open :
            // 25000.0".
            text.append("\n").append(operation.getName()).append(" : ").append(operation.average());
        }
        LOGGER.log(Level.INFO, text.toString());
    }
}
