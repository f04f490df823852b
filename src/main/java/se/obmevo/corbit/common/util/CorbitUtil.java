/*
 * Detects deadlocked threads through the platform ThreadMXBean and reports them in two forms at
 * once. checkDeadlocks hands the deadlocked thread IDs to presentDeadlocks. For each thread,
 * presentDeadlocks fills an HTML buffer and a plain-text buffer with lock details, then calls
 * presentThreadInfo to append that thread's stack. The HTML form goes to the log at SEVERE as one
 * collapsible entry, and the plain form goes to the optional PrintStream.
 */
package se.obmevo.corbit.common.util;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.logging.Level;

import org.apache.commons.lang3.ThreadUtils;

import se.obmevo.core.LUtil;

public class CorbitUtil {

    /**
     * The stream may be null. When no thread is deadlocked, nothing is logged or printed.
     */
    public static final void checkDeadlocks(PrintStream out) {
        ThreadMXBean thrBean = null;
        long[] rgDeadlockID = null;
        ThreadInfo[] rgThreadInfo = null;

        thrBean = ManagementFactory.getThreadMXBean();

        rgDeadlockID = thrBean.findDeadlockedThreads();
        // The lookup returns null rather than an empty array when no thread is deadlocked.
        if (rgDeadlockID != null && rgDeadlockID.length > 0) {
            // Monitor and ownable synchronizer deadlock
            presentDeadlocks(out, rgDeadlockID);
        }
        // findDeadlockedThreads already includes monitor deadlocks, so no second lookup is made.
    }

    /**
     * This method can also be called directly with thread IDs found elsewhere. All the given
     * threads are reported together in a single log entry.
     */
    public static final void presentDeadlocks(PrintStream out, long[] rgDeadlockID) {
        ThreadMXBean thrBean = null;
        ThreadInfo[] rgThreadInfo = null;

        thrBean = ManagementFactory.getThreadMXBean();

        StringBuffer strHTML = new StringBuffer();
        StringBuffer strPlain = new StringBuffer();

        // This overload returns thread info without stack traces, which is why presentThreadInfo
        // reads each stack from the live Thread instead.
        rgThreadInfo = thrBean.getThreadInfo(rgDeadlockID);
        for (ThreadInfo thrinfo : rgThreadInfo) {
            strHTML.append("<h3>").append(thrinfo.getThreadName()).append(" #").append(thrinfo.getThreadId())
                .append("</h3>");
            strHTML.append("<table class=\"table table-sm\"><tbody>");
            strHTML.append("<tr><th>Owner thread</th><td>").append(thrinfo.getLockOwnerName()).append(" #")
                .append(thrinfo.getLockOwnerId()).append("</td></tr>");
            strHTML.append("<tr><th>Object</th><td>").append(thrinfo.getLockName()).append("</td></tr>");
            // The JVM reports -1 here when thread contention monitoring is disabled, so the output
            // then reads "-1 ms".
            strHTML.append("<tr><th>Blocked time</th><td>").append(thrinfo.getBlockedTime()).append(" ms</td></tr>");
            strHTML.append("<tr><th>Number of blocks</th><td>").append(thrinfo.getBlockedCount())
                .append("</td></tr>");
            strHTML.append("<tr><th>Blocking class</th><td>").append(thrinfo.getLockInfo().getClassName())
                .append("</td></tr>");
            strHTML.append("</tbody></table>");

            strPlain.append("-------------------\n").append(thrinfo.getThreadName()).append(" #")
                .append(thrinfo.getThreadId()).append("\n - - - - - - - - - - - -");
            strPlain.append("\n\tOwner thread: ").append(thrinfo.getLockOwnerName()).append(" #")
                .append(thrinfo.getLockOwnerId());
            strPlain.append("\n\tObject: ").append(thrinfo.getLockName());
            strPlain.append("\n\tBlock time: ").append(thrinfo.getBlockedTime() + " ms");
            strPlain.append("\n\tNumber of blocks: ").append(thrinfo.getBlockedCount());
            strPlain.append("\n\tBlocking class: ").append(thrinfo.getLockInfo().getClassName());

            // Appending the stack right after the lock details keeps each thread's history inside
            // its own section of both buffers.
            presentThreadInfo(thrinfo.getThreadId(), strHTML, strPlain);
        }

        LUtil.log(Level.SEVERE, LUtil.logWrapCollapsible("Deadlock detected", strHTML.toString()));
        // With a null stream, the deadlock is reported only through the log.
        if (out != null) {
            out.println("----- Deadlock detected ------" + strPlain.toString());
        }

    }

    private static void presentThreadInfo(long lThreadID, StringBuffer strHTML, StringBuffer strPlain) {
        // The thread is searched for among live threads, so a thread that has ended since
        // detection gives null and a placeholder line.
        Thread thr = ThreadUtils.findThreadById(lThreadID);
        if (thr == null) {
            strHTML.append("<p>No thread information found</p>");
            strPlain.append("\nNo thread information found");
            return;
        }

        // The stack is captured now, not at the moment the deadlock was detected. For a thread
        // that is still deadlocked, it normally shows where the thread is blocked.
        StackTraceElement[] stackTraceElements = thr.getStackTrace();
        StringBuffer strHTMLT = new StringBuffer();
        StringBuffer strPlainT = new StringBuffer();
        strHTMLT.append("<div>Thread history<ol>");
        strPlainT.append("\n-->> Thread history <<--");
        for (int i = 0, iM = stackTraceElements.length; i < iM; i++) {
            strHTMLT.append("<li>").append(stackTraceElements[i].getClassName()).append(" ")
                .append(stackTraceElements[i].getMethodName()).append(" ")
                .append(stackTraceElements[i].getLineNumber());
            // The plain lines are numbered from 1 by hand, while the HTML relies on the ordered
            // list for numbering. For example, the third frame becomes "3: class method line".
            strPlainT.append("\n\t").append(i + 1).append(": ").append(stackTraceElements[i].getClassName())
                .append(" ").append(stackTraceElements[i].getMethodName()).append(" ")
                .append(stackTraceElements[i].getLineNumber());
        }
        strHTMLT.append("</ol></div>");

        // Each thread's history is built in its own buffers and then appended whole after that
        // thread's details.
        strHTML.append(strHTMLT.toString());
        strPlain.append(strPlainT.toString());
    }
}
