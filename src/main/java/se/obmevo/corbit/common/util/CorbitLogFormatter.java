package se.obmevo.corbit.common.util;

import se.obmevo.log.LLogFileFormatter;

public class CorbitLogFormatter extends LLogFileFormatter {

    public CorbitLogFormatter() {
        super();

    }

    @Override
    protected String getDefaultStyles() {
        // Adds background colours for log entries marked with the filter and action CSS classes.
        return super.getDefaultStyles() + " .filter { background-color: #cfef56; }"
            + " .action { background-color: #a0a0ed; }";
    }

}
