/*
 * Starts an operating-system process and talks to it through its standard input, output and error
 * pipes. execute writes each command as a line to the child's input and can then wait for the
 * child to exit. waitFor keeps draining both output pipes while it polls, then puts the gathered
 * bytes back in front of the pipes so the read methods still see all of it. The read methods
 * return whatever text is available as lines, and destroy kills the child and closes the streams.
 */
package com.galravo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Use it to execute a system command shells
 */
public class ExecProcess {

    private Process process = null;
    private DataOutputStream dos = null;
    private DataInputStream dis = null;
    private DataInputStream des = null;

    public ExecProcess(String command) throws IOException, InterruptedException {
        process = Runtime.getRuntime().exec(command);
        prepare();
    }
    public ExecProcess(String[] cmds) throws IOException {
        process = Runtime.getRuntime().exec(cmds);
        prepare();
    }
    /**
     * Polls every 50 ms: exitValue throws IllegalThreadStateException while the child runs and
     * returns once it has exited.
     */
    public void waitFor() throws InterruptedException, IOException {
        // Output is collected while waiting so the child never blocks on a full pipe.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        while (true) {
            drainAvailable(dis, out);
            drainAvailable(des, err);
            try {
                process.exitValue();
                break;
            } catch (IllegalThreadStateException running) {
                Thread.sleep(50);
            }
        }
        // A final drain catches output written between the last poll and the exit.
        drainAvailable(dis, out);
        drainAvailable(des, err);
        // Replaying the buffered bytes ahead of the live pipe keeps readResultStream and
        // readErrorStream working after a wait.
        dis = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(out.toByteArray()), dis));
        des = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(err.toByteArray()), des));
    }

    private void prepare(){
        dos = new DataOutputStream(process.getOutputStream());
        dis = new DataInputStream(process.getInputStream());
        des = new DataInputStream(process.getErrorStream());
    }

    public void execute(String[] cmds) throws IOException, InterruptedException {
        execute(cmds, true);
    }

    /**
     * Each command is flushed at once so the child receives it immediately; with bWaitFor the call
     * returns only after the child exits, so a long-running child blocks the caller.
     */
    public void execute(String[] cmds, boolean bWaitFor) throws IOException, InterruptedException {
        for(final String command : cmds) {
            dos.writeBytes(command + "\n");
            dos.flush();
        }
        if (bWaitFor) {
            waitFor();
        }
    }

    /**
     * Reads only what available reports, so it never blocks on a pipe the child still holds open;
     * a zero from available ends the loop even if more data comes later.
     */
    private static void drainAvailable(InputStream in, ByteArrayOutputStream out) throws IOException {
        int n;
        while ((n = in.available()) > 0) {
            byte[] buf = new byte[n];
            int read = in.read(buf);
            if (read < 0) {
                break;
            }
            out.write(buf, 0, read);
        }
    }

    public String readResultStream() throws IOException {
        return readResultStream(40);     //  Up to 2 sec
    }

    /**
     * Waits up to maxWaitCount times 50 ms for the first bytes, then reads lines only while more
     * are available, so output arriving after a pause is left for the next call. Each line goes
     * through ISO-8859-1 bytes and is decoded with the platform charset.
     */
    public String readResultStream(int maxWaitCount) throws IOException {
        StringBuilder strBuf = new StringBuilder();

        int waitCount = 0;
        while (dis.available() == 0 && waitCount < maxWaitCount) {
            // No data available yet.
            waitCount++;

            try {
                Thread.sleep(50);
            } catch (Exception ignored){
            }
        }

        while (dis.available() > 0) {
            strBuf.append(new String(dis.readLine().getBytes("ISO-8859-1")));
            strBuf.append("\n");
        }
        return strBuf.toString();
    }

    /**
     * Unlike the result read, this does not wait and returns empty if nothing is buffered yet.
     */
    public String readErrorStream() throws IOException {
        StringBuilder strBuf = new StringBuilder();
        while (des.available() > 0) {
            strBuf.append(new String(des.readLine().getBytes("ISO-8859-1")));
            strBuf.append("\n");
        }
        return strBuf.toString();
    }

    /**
     * Each step is guarded separately and nulls its field, so a failure in one still lets the
     * others run and a second call does nothing.
     */
    public void destroy() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception ignored) {
            } finally {
                process = null;
            }
        }
        if (des != null) {
            try {
                des.close();
            } catch (Exception ignored) {
            } finally {
                des = null;
            }
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception ignored) {
            } finally {
                dis = null;
            }
        }
        if (dos != null) {
            try {
                dos.close();
            } catch (Exception ignored) {
            } finally {
                dos = null;
            }
        }
    }
}
