/*
 * Collects Windows process metrics by running a bundled PowerShell script and reading the JSON it
 * prints, which must hold CPU and Memory table objects and a zulucpu string. Before any run, a
 * stored ExecutionPolicy/ISENABLED setting decides whether PowerShell may execute the script; it
 * is created from a live Get-ExecutionPolicy check when absent, re-checked while false, and set to
 * false after any failed run. getSystemMetrics returns the CPU table, the memory table, the server
 * CPU value and an HTML summary of the top CPU rows, or null when the script is not allowed or
 * anything fails.
 */
package com.calvodex.servicedesk.perf.monitoring;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.SDTableLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsSystemMonitor implements SystemMonitor {

    private static final Logger LOGGER = Logger.getLogger("CPUMemStatistics");
    /**
     * Shared by getSystemMetrics and isScriptExecutable to read and update the stored execution
     * setting.
     */
    private final StabilityGlobalConfigUtil stabilityGlobalConfigUtil = new StabilityGlobalConfigUtil();

    @Override
    public String[] getSystemMetrics() {
        Process powerShellProcess = null;
        BufferedReader stdout = null;
        BufferedReader stderr = null;

        // Skips the PowerShell launch entirely while the stored or live policy check says scripts
        // cannot run.
        if (!isScriptExecutable()) {
            return null;
        }

        try {

            String path = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "tools" + File.separator + "monitoring" + File.separator + "CPU_Memory_Monitoring.ps1";
            // TOTAL_PROCESS_COUNT is passed to the script as its only argument, for example
            // -InputArgument 30.
            String command = "powershell.exe  -File \"" + path + "\" -InputArgument " + TOTAL_PROCESS_COUNT;
            powerShellProcess = Runtime.getRuntime().exec(command);
            // Closing stdin right away means the script sees end of input instead of waiting for
            // data that never comes.
            powerShellProcess.getOutputStream().close();

            String line;

            StringBuilder output = new StringBuilder();

            // The error stream is logged from its own thread while stdout is read, so a script
            // that writes many warnings never waits on a full error pipe.
            stderr = new BufferedReader(new InputStreamReader(powerShellProcess.getErrorStream()));
            BufferedReader errors = stderr;
            Thread errorReader = new Thread(() -> errors.lines().forEach(errorLine -> LOGGER.log(Level.INFO, errorLine)));
            errorReader.start();

            stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
            while ((line = stdout.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates because line
                // breaks between JSON tokens are only whitespace.
                output.append(line);
            }
            // Waiting for the error thread before parsing means every stderr line has been logged
            // by the time the output is used.
            errorReader.join();

            // Malformed or empty output throws here, which lands in the catch block and disables
            // the script flag.
            JSONObject json = new JSONObject(output.toString());
            String[] result = new String[4];

            result[0] = new SDTableLogger("CPU Log", json.getJSONObject("CPU")).getTableContent();
            result[1] = new SDTableLogger("Memory Log", json.getJSONObject("Memory")).getTableContent();
            result[2] = json.getString("zulucpu");
            result[3] = getTopProcessesAsHtml(json.getJSONObject("CPU"), CPU_LOG_LIMIT);

            return result;

        } catch (Exception e) {
            try{
                // Any failure, including bad JSON or missing keys, stores false so the next call
                // re-runs the execution policy check before launching the script again.
                stabilityGlobalConfigUtil.updateStabilityGlobalConfigValue("ISENABLED", "ExecutionPolicy", Boolean.FALSE.toString());
            }catch (Exception ex){
                LOGGER.log(Level.INFO, "Exception in updateStabilityGlobalConfigValue {0}", ex.getMessage() + Arrays.toString(ex.getStackTrace()));
            }
            LOGGER.log(Level.INFO, "Exception while getting systemMetrics  {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
            return null;
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stdout {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }

            if (stderr != null) {
                try {
                    stderr.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stderr {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }

            if (powerShellProcess != null) {
                // Destroying the process after the streams close ends a script that is still
                // running when an exception cut the read short.
                powerShellProcess.destroy();
            }
        }
    }

    private String getTopProcessesAsHtml(JSONObject jsonObjectCpu, int limit) {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<table>");
        htmlBuilder.append("<tr><th>Process Name</th><th>CPU usage (%)</th></tr>");

        JSONArray data = jsonObjectCpu.getJSONArray("data");
        for (int i = 0; i < Math.min(limit, data.length()); i++) {
            JSONArray process = data.getJSONArray(i);
            // Expects each CPU data row as name at index 0, CPU usage at 1 and path at 2, an order
            // unlike the Linux rows; null cells print as empty strings.
            String processName = process.isNull(0) ? "" : process.getString(0);
            String path = process.isNull(2) ? "" : process.getString(2);

            if (path.contains(SERVER_PATH)) {
                processName = SDDataManager.getInstance().getProductName();
            }

            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>").append(processName).append("</td>");
            htmlBuilder.append("<td>").append(process.isNull(1) ? "" : process.getString(1)).append("</td>");
            htmlBuilder.append("</tr>");
        }

        htmlBuilder.append("</table>");
        return htmlBuilder.toString();
    }
    
    /**
     * Returns the stored decision at once when it is true; a missing value triggers a live check
     * whose result is then stored, and a false value is re-checked on every call and switched to
     * true once PowerShell allows scripts. Any exception while reading or updating the setting
     * yields false.
     */
    private boolean isScriptExecutable() {
        try {
            String value = stabilityGlobalConfigUtil.getStabilityConfigValue("ISENABLED", "ExecutionPolicy");

            if (value == null) {
                if (isScriptAllowedByExecutionPolicy()) {
                    insertExecutionPolicy(true);
                    return true;
                } else {
                    insertExecutionPolicy(false);
                    return false;
                }
            }
            if (Boolean.parseBoolean(value)) {
                return true;
            } else {
                boolean result = isScriptAllowedByExecutionPolicy();
                if (result) {
                    stabilityGlobalConfigUtil.updateStabilityGlobalConfigValue("ISENABLED", "ExecutionPolicy", Boolean.TRUE.toString());
                }
                return result;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in isScriptExecutable method {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
            return false;
        }

    }

    private void insertExecutionPolicy(Boolean value) {

        WritableDataObject writableDO = new WritableDataObject();
        Row configRow = new Row("StabilityGlobalConfig");
        configRow.set("CATEGORY", "ExecutionPolicy");
        configRow.set("PARAMETER", "ISENABLED");
        // Stored as the string "true" or "false", which isScriptExecutable reads back with
        // Boolean.parseBoolean.
        configRow.set("PARAMVALUE", value.toString());
        configRow.set("DESCRIPTION", "Parameter to check right ExecutionPolicy to run powershell script");
        try {
            writableDO.addRow(configRow);
            MDHSettings.getInstance().addAllHelpdeskData(writableDO);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in insertExecutionPolicy to DB {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
        }

    }
    
    private boolean isScriptAllowedByExecutionPolicy() {
        String command = "powershell.exe Get-ExecutionPolicy";
        String executionPolicyName = null;
        Process powerShellProcess = null;
        BufferedReader stdout = null;
        BufferedReader stderr = null;

        try {
            powerShellProcess = Runtime.getRuntime().exec(command);
            powerShellProcess.getOutputStream().close();

            StringBuilder output = new StringBuilder();
            String line;

            stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));
            while ((line = stdout.readLine()) != null) {
                output.append(line);
            }

            stderr = new BufferedReader(new InputStreamReader(powerShellProcess.getErrorStream()));
            while ((line = stderr.readLine()) != null) {
                LOGGER.log(Level.INFO, line);
            }

            executionPolicyName = output.toString().trim();

            // Only these three exact policy names count as allowed; any other text, including
            // empty output or a name in different case, falls through to return false.
            if (executionPolicyName.equals("Bypass") || executionPolicyName.equals("RemoteSigned") || executionPolicyName.equals("Unrestricted")) {
                // The finally block still closes the streams and destroys the process before this
                // value returns.
                return true;
            }

        } catch (IOException e) {
            LOGGER.log(Level.INFO, "IOException in getExecutionPolicy: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in getExecutionPolicy: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stdout: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }

            if (stderr != null) {
                try {
                    stderr.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close stderr: {0}", e.getMessage() + Arrays.toString(e.getStackTrace()));
                }
            }

            if (powerShellProcess != null) {
                powerShellProcess.destroy();
            }

        }

        // Reached on a disallowed policy or any exception; the logged name is null when the
        // failure came before the output was read.
        LOGGER.log(Level.INFO, "Script execution is not allowed. Execution policy: {0}", executionPolicyName);

        return false;
    }

}
