package se.obmevo.corbit.common.util;

import java.util.logging.Level;

import se.obmevo.log.ALogManager;
import se.obmevo.log.LogFileHandler;
import se.obmevo.util.LogUtil;

public class CorbitLoggerManager extends ALogManager {

    public CorbitLoggerManager() {
        super(Level.ALL, "");
        LogFileHandler.setDefaultFormatter(new CorbitLogFormatter());
    }

    
    @Override
    public void setLogLevel(String strLogLevel) {
        super.setLogLevel(strLogLevel);
        
        // Passes the level, as resolved by the base class, on to LogUtil so both log at the same
        // level.
        LogUtil.setLogLevel(getLogLevel());
    }

}
