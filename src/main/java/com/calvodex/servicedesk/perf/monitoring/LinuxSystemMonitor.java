/*
 * Collects Linux process metrics by running ps twice through a shell, once sorted by CPU and once
 * by resident memory, and turning each output into a JSON table of columns and data rows. The CPU
 * table also yields the CPU share of the server's own process, matched through SERVER_PATH, and an
 * HTML summary of the top rows. getSystemMetrics returns four strings: the CPU table, the memory
 * table, that server CPU value and the HTML summary, or null if any step throws.
 */
package com.calvodex.servicedesk.perf.monitoring;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinuxSystemMonitor implements SystemMonitor {

    private static final Logger LOGGER = Logger.getLogger("CPUMemStatistics");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public String[] getSystemMetrics() {
        try {
            String[] result = new String[4];
            int coreCount = Runtime.getRuntime().availableProcessors();
            // ps aux columns are USER, PID, %CPU, %MEM, VSZ, RSS, TTY, STAT, START, TIME, COMMAND;
            // tail -n +2 drops the header line so every remaining line is a process.
            String cpuCommand = "ps aux --sort=-%cpu | tail -n +2";
            String memCommand = "ps aux --sort=-rss | tail -n +2";
            JSONObject cpuMetrics = parseCommandOutput(executeCommand(cpuCommand), coreCount, true);
            result[0] = new SDTableLogger("CPU Log", cpuMetrics).getTableContent();
            result[1] = new SDTableLogger("Memory Log", parseCommandOutput(executeCommand(memCommand), coreCount, false)).getTableContent();
            // remove both returns the server CPU value and drops that key from the object before
            // the HTML summary is built from it.
            result[2] = cpuMetrics.remove("zulucpu").toString();
            result[3] = getTopProcessesAsHtml(cpuMetrics, CPU_LOG_LIMIT);
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting system metrics {0}", e+Arrays.toString(e.getStackTrace()));
            return null;
        }
    }

    private String executeCommand(String command) throws Exception {
        Process process = null;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        try {
            // The command runs under /bin/sh -c so the pipe is interpreted; merging stderr into
            // stdout lets one reader drain the process, so any ps error text lands in the parsed
            // output.
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command).
                    redirectErrorStream(true);
            process = builder.start();
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(inputStreamReader);
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting systemMetrics {0}", e+Arrays.toString(e.getStackTrace()));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Failed to close BufferedReader",e+Arrays.toString(e.getStackTrace()));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Failed to close InputStreamReader",e+Arrays.toString(e.getStackTrace()));
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Reached only after an exception; parsing then fails on the null output and
        // getSystemMetrics returns null.
        return null;
    }

    private JSONObject parseCommandOutput(String output, int coreCount, boolean isCpuOutput) {
        JSONObject result = new JSONObject();
        JSONArray processes = new JSONArray();
        double totalCpuUsage = 0.0;
        double totalMemUsage = 0.0;
        double zuluCpuUsage = 0.0;

        result.put("columns", new JSONArray().put("User").put("PID").put("Process Name").put("CPU Usage (%)").put("Memory (MB)").put("Path").put("Time"));
        String[] lines = output.split("\n");
        String currentDate = LocalDateTime.now().format(DATE_FORMATTER);

        for (int i = 0; i < lines.length; i++) {
            String[] tokens = lines[i].trim().split("\\s+");
            // %CPU is per core, so dividing by the core count gives a share of the whole machine:
            // 200.0 on 4 cores becomes 50.0.
            double processCpu = Double.parseDouble(tokens[2]) / coreCount;
            // RSS is in kilobytes, so 524288 becomes 512.0 MB.
            double processMem = Double.parseDouble(tokens[5]) / 1024.0;
            // Tokens from index 10 on form the command with its arguments, rejoined with single
            // spaces; an empty output line already fails at tokens[2] and the whole call returns
            // null.
            String path = IntStream.range(10, tokens.length).mapToObj(j -> tokens[j]).collect(Collectors.joining(" "));
            if (path.contains(SERVER_PATH)) {
                // When several lines match, the last one in sorted order sets the value.
                zuluCpuUsage = processCpu;
            }
            // Only the first TOTAL_PROCESS_COUNT lines become rows, while the totals below still
            // sum every process.
            if (i < TOTAL_PROCESS_COUNT) {
                JSONArray process = new JSONArray();
                process.put(tokens[0]);
                process.put(tokens[1]);
                process.put(tokens[10]);
                process.put(Double.toString(processCpu));
                process.put(Double.toString(processMem));
                process.put(path);
                process.put(currentDate);
                processes.put(process);
            }
            totalCpuUsage += processCpu;
            totalMemUsage += processMem;
        }

        // The totals row goes last, so data holds at most TOTAL_PROCESS_COUNT plus one rows.
        processes.put(new JSONArray().put("").put("").put("Total CPU Usage").put(Double.toString(totalCpuUsage)).put(Double.toString(totalMemUsage)).put("").put(""));
        result.put("data", processes);
        if (isCpuOutput) {
            result.put("zulucpu", Double.toString(zuluCpuUsage));
        }

        return result;
    }

    private String getTopProcessesAsHtml(JSONObject jsonObjectCpu, int limit) {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<table>");
        htmlBuilder.append("<tr><th>Process Name</th><th>CPU usage (%)</th></tr>");

        JSONArray data = jsonObjectCpu.getJSONArray("data");
        // Rows arrive in descending CPU order, so the first limit rows are the top consumers; with
        // fewer process rows than limit, the totals row appears too.
        for (int i = 0; i < Math.min(limit, data.length()); i++) {
            JSONArray process = data.getJSONArray(i);
            String processName = process.isNull(2) ? "" : process.getString(2);
            String path = process.isNull(5) ? "" : process.getString(5);

            // A row whose command path contains SERVER_PATH is shown under the product name
            // instead of the raw command.
            if (path.contains(SERVER_PATH)) {
                processName = SDDataManager.getInstance().getProductName();
            }

            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>").append(processName).append("</td>");
            htmlBuilder.append("<td>").append(process.isNull(3) ? "" : process.getString(3)).append("</td>");
            htmlBuilder.append("</tr>");
        }

        htmlBuilder.append("</table>");
        return htmlBuilder.toString();
    }
}
