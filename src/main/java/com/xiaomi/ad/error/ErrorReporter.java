/*
 * Builds a boxed error banner from a tag id and an ad error's id and message, then logs it off the
 * calling thread. reportError hands the work to a shared executor. Inside the task, formatLines
 * frames five blocks in turn: a solid '+' line, the tag line, the error-code line, the message
 * block and another solid line. A supplied throwable goes to Logger along with the text; otherwise
 * the text is logged alone.
 */
package com.xiaomi.ad.error;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.ExecutorHolder;
import com.miui.zeus.utils.task.TaskRunnable;
import com.xiaomi.ad.api.IAdError;

import java.lang.reflect.InvocationTargetException;

/**
 * Error message format helper.
 */
public class ErrorReporter {
    private static final int LINE_WIDTH = 50;
    private static final char PADDING_CHAR = '+';
    private static final String TAG_ID_FORMAT = "the tag id is [ %s ]";
    private static final String ERROR_CODE_FORMAT = "the error code is [ %s ]";

    /**
     * Shorthand for the three-argument form with no throwable, so the banner is logged without a
     * stack trace.
     */
    public static void reportError(String tagId, IAdError adError) {
        reportError(tagId, adError, null);
    }

    public static void reportError(String tagId, IAdError adError, Throwable throwable) {
        // The banner is built and logged inside the task, so the caller returns before any
        // formatting happens.
        ExecutorHolder.EXECUTOR.execute(new TaskRunnable(tagId, "") {
            @Override
            protected void execute() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append(formatLines(""));
                errorMessage.append(formatLines(String.format(TAG_ID_FORMAT, tagId)));
                errorMessage.append(formatLines(String.format(ERROR_CODE_FORMAT, adError.getErrorId())));
                // A null or empty error message yields a solid '+' line here instead of failing,
                // because formatLines treats it as length zero.
                errorMessage.append(formatLines(adError.getErrorMessage()));
                errorMessage.append(formatLines(""));
                if (throwable == null) {
                    Logger.log(tagId, errorMessage.toString());
                } else {
                    Logger.logThrowable(tagId, errorMessage.toString(), throwable);
                }
            }
        });
    }

    /**
     * Pads output to whole 50-char lines, each '+', 48 chars of the message (spaces past its end),
     * '+' and a line break: 120 chars gives 120 / 48 + 1 = 3 lines. An empty or null message gives
     * one line of 50 '+'.
     */
    private static String formatLines(String message) {
        StringBuffer lines = new StringBuffer();
        int messageLen = TextUtils.isEmpty(message) ? 0 : message.length();
        // The +1 gives an exact multiple a trailing line: a 48-char message gets 2 lines, and the
        // second is all spaces between its '+' borders.
        int numOfLine = messageLen / (LINE_WIDTH - 2) + 1;
        int charNum = LINE_WIDTH * numOfLine;
        for (int i = 0; i < charNum; i++) {
            int column = i % LINE_WIDTH;
            if (column < 1 || column >= (LINE_WIDTH - 1) || messageLen == 0) { // 行开头和结尾，或空消息
                lines.append(PADDING_CHAR);
            } else { // 行中间部分
                // Row i / 50 starts at message offset row * 48, and column 1 holds that row's
                // first char: for i = 51 the row is 1 and the column is 1, giving index 48.
                int messageIndex = i / LINE_WIDTH * (LINE_WIDTH - 2) + column - 1;
                if (messageIndex < messageLen) {
                    lines.append(message.charAt(messageIndex));
                } else {
                    lines.append(" ");
                }
            }
            // The break comes after the closing '+' at column 49, so every line, the last
            // included, ends with a newline.
            if (column == LINE_WIDTH - 1) {
                lines.append("\n");
            }
        }
        return lines.toString();
    }
}
