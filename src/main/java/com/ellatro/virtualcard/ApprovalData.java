package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Wraps one of the approval data structures {@link TrueFalse},
 * {@link StringData} or {@link Enum}.
 */
public class ApprovalData {

    /**
     * the wrapped TrueFalse, StringData or Enum object
     */
    private Object approvalData;

    /**
     * Prepare for a text answer, which is limited to a certain
     * min and max length (in characters).
     * Setting an answer throws an exception if maxLen is defined
     * (not negative), minLen is defined (not negative), and the
     * actual length is outside those bounds.
     * The type is one of ALPHA, ALPHA_NUMERIC or NUMERIC.
     */
    public static class StringData {
        public final static short ALPHA = 1;
        public final static short ALPHA_NUMERIC = 2;
        public final static short NUMERIC = 3;
        /**
         * Zero never survives construction, because the constructor maps every unknown type to
         * ALPHA.
         */
        private short type = 0;
        private short minLen = -1;
        private short maxLen = -1;
        private String answer = null;

        /**
         * Constructor. Negative max and min len render
         * the limit(s) non-existent. Unknown types fall back to ALPHA.
         * @param minLen the minimum number of characters allowed
         * @param maxLen the maximum number of characters allowed
         */
        public StringData(short minLen, short maxLen, short type) {
            // Any other value, e.g. 7, is stored as ALPHA.
            if (type == ALPHA || type == ALPHA_NUMERIC || type == NUMERIC) {
                this.type = type;
            } else {
                this.type = ALPHA;
            }
            // Stored as given. With both limits set and minLen above maxLen (e.g. 5 and 3), every
            // answer fails one of the checks.
            this.minLen = minLen;
            this.maxLen = maxLen;
        }

        /**
         * Constructor for a simple alpha string
         * @param minLen the minimum number of characters allowed
         * @param maxLen the maximum number of characters allowed
         */
        public StringData(short minLen, short maxLen) {
            this(minLen, maxLen, ALPHA);
        }

        /**
         * Pull the type
         * @return the type for this StringData object type
         * @see #ALPHA
         * @see #ALPHA_NUMERIC
         * @see #NUMERIC
         */
        public short getType() {
            return type;
        }

        /**
         * Pull the max length
         * @return the maximum number of characters
         */
        public short getMaxLen() {
            return maxLen;
        }

        /**
         * Pull the min length
         * @return the minimum number of characters
         */
        public short getMinLen() {
            return minLen;
        }

        /**
         * Set an answer, which will fail if the limits defined (not negative)
         * are exceeded, or if the type of characters does not match (0-9 ==> NUMERIC).
         * @param answer the answer string
         */
        public void setAnswer(String answer) throws IOException {
            // Length is checked before characters, so a numeric answer that is too long reports
            // TOO_LONG, not WRONG_TYPE. A null answer throws NullPointerException.
            if (minLen > -1 && answer.length() < minLen) {
                throw new IOException("TOO_SHORT");
            }
            if (maxLen > -1 && answer.length() > maxLen) {
                throw new IOException("TOO_LONG");
            }
            if (type == ALPHA) {
                // ASCII letters only, so spaces, digits and accented letters are rejected.
                if (Pattern.compile("[^a-zA-Z]").matcher(answer).find()) {
                    throw new IOException("WRONG_TYPE");
                }
            } else if (type == ALPHA_NUMERIC) {
                if (Pattern.compile("[^a-zA-Z0-9]").matcher(answer).find()) {
                    throw new IOException("WRONG_TYPE");
                }
            } else if (type == NUMERIC) {
                // ASCII digits only, so signs, spaces and decimal points are rejected.
                if (Pattern.compile("[^0-9]").matcher(answer).find()) {
                    throw new IOException("WRONG_TYPE");
                }
            }
            // Reached only if every check passed. A rejected answer leaves the previous one in
            // place.
            this.answer = answer;
        }

        /**
         * Pull the answer after it's been set
         * @return the String answer or null if no answer was set
         */
        public String getAnswer() {
            return answer;
        }

    }


    /**
     * A list of String options of which exactly one can be picked as the answer.
     */
    public static class Enum {
        private ArrayList<String> options;
        private String answer;

        public Enum(ArrayList<String> options) {
            // Kept by reference, so later changes to the caller's list change the valid options.
            this.options = options;
        }

        /**
         * Pull the ArrayList<String> object with the options
         * given at construction time.
         * @return An ArrayList<String> object
         */
        public ArrayList<String> getOptions() {
            return options;
        }

        /**
         * Set the answer, which must equal one of the options.
         * @param answer the answer string
         */
        public void setAnswer(String answer) throws IOException {
            if (options == null) {
                throw new IOException("NO_OPTIONS");
            }
            if (answer == null) {
                throw new IOException("NO_MATCH");
            }
            // Exact, case-sensitive match. Duplicate options make no difference.
            for (short i = 0; i < options.size(); i++) {
                if (options.get(i).equals(answer)) {
                    this.answer = answer;
                    return;
                }
            }
            throw new IOException("NO_MATCH");
        }

        /**
         * Pull the answer after it's been set
         * @return the String answer or null if no answer was set
         */
        public String getAnswer() {
            return answer;
        }

    }

    /**
     * A boolean answer, along with names describing the true and false states.
     */
    public static class TrueFalse {
        private String trueName = null;
        private String falseName = null;
        /**
         * Also the value before any answer, so an unanswered object and one answered false look
         * the same.
         */
        private boolean answer = false;

        public TrueFalse(String trueName, String falseName) {
            this.trueName = trueName;
            this.falseName = falseName;
        }

        /**
         * Pull the description String for the true state
         * @return the description or null if none was provided
         */
        public String getTrueName() {
            return trueName;
        }

        /**
         * Pull the description String for the false state
         * @return the description or null if none was provided
         */
        public String getFalseName() {
            return falseName;
        }

        /**
         * Set the answer for the boolean flag.
         * @param answer the answer value
         */
        public void setAnswer(boolean answer) {
            this.answer = answer;
        }

        /**
         * Pull the answer after it's been set
         * @return the answer, false if none was set
         */
        public boolean getAnswer() {
            return answer;
        }

    }

    /**
     * Wraps a TrueFalse object.
     * @param data the approval data to be attached to the request sent to the user
     */
    public ApprovalData(TrueFalse data) {
        // One constructor per type keeps the wrapped object one of the three classes, or null if
        // null was passed.
        this.approvalData = data;
    }

    /**
     * Wraps a StringData object.
     * @param data the approval data to be attached to the request sent to the user
     */
    public ApprovalData(StringData data) {
        this.approvalData = data;
    }

    /**
     * Wraps an Enum object.
     * @param data the approval data to be attached to the request sent to the user
     */
    public ApprovalData(Enum data) {
        this.approvalData = data;
    }

    /**
     * @return the wrapped TrueFalse, StringData or Enum object, or null
     */
    public Object getApprovalData() {
        // Callers tell the kind apart with instanceof against TrueFalse, StringData and Enum.
        return this.approvalData;
    }


}
