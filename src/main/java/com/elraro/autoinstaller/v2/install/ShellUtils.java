/*
 * Runs one command through "su" or "sh" with "-c". It can read the command's standard output and
 * error streams, waits for exit, and returns the exit code and the captured text in a
 * CommandResult. If the process is still running at the end, it is destroyed.
 */
package com.elraro.autoinstaller.v2.install;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtils {
    private static final String TAG = "excute";



    /**
     * Holds the exit code (-1 when the command could not run or was never started) and the
     * collected output, which is null when output was not requested.
     */
    public static class CommandResult {

        /**
         * 执行命令的结果码
         */
        public int exitCode;

        /**
         * 成功消息
         */
        public String successMsg;

        /**
         * 错误消息
         */
        public String errorMsg;


        public CommandResult(int exitCode, String successMsg, String errorMsg) {
            this.exitCode = exitCode;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * execute shell command
     *
     * @param command
     *            command
     * @see ShellUtils#execCommand(String[], boolean, boolean)
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        // Wraps the single command in an array and uses the same execution path as the array form.
        return execCommand(new String[] { command }, isRoot, isNeedResultMsg);
    }

    /**
     * execute the first shell command of the list
     *
     * @param commands
     *            command list
     * @see ShellUtils#execCommand(String[], boolean, boolean)
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot,boolean isNeedResultMsg) {

        CommandResult result=null;
        // A null or empty array returns exit code -1 with null messages, and no process is
        // started.
        if (commands == null || commands.length == 0) {
            result = new CommandResult(-1, null, null);
            return result;
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        // Stays -1 if exec or reading throws before waitFor returns.
        int exitCode = -1;

        try {
            // Only the first array element is run, through su when isRoot is true and sh
            // otherwise; any other elements are ignored.
            process = Runtime.getRuntime().exec(new String[] { isRoot ? "su" : "sh", "-c", commands[0] });
            // When output is not requested the streams are never read and both messages remain
            // null.
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String s;
                // Joins lines with no separator, and standard output is read to its end before
                // standard error is read.
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s);
                }
                Log.d(TAG,"successMsg:"+successMsg);
                while ((s = errorResult.readLine()) != null) {
                    errorMsg.append(s);
                }
                Log.d(TAG,"errorMsg:"+errorMsg);
            }
            // Waits for the process to exit and keeps its exit status as the result code.
            exitCode = process.waitFor();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                try{
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, and that case destroys it.
                    process.exitValue();
                } catch(IllegalThreadStateException e){
                    process.destroy();

                }
            }
        }

        // Returns a new result each time, with text only where output was collected.
        result=new CommandResult( exitCode, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());

        return result;
    }






}
