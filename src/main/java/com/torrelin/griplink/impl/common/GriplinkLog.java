package com.torrelin.griplink.impl.common;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * Static-only logging facade. Messages go to ~/.griplink/griplink-yyyyMMddHHmm.log, opened lazily
 * on the first written message and closed when logging is disabled. The class is never
 * instantiated.
 */
public class GriplinkLog implements Runnable {
    private static final String LOG_DIR = ".griplink";
    private static final String LOG_FILE_NAME = "griplink";
    private static final String LOG_FILE_EXT = "log";
    private static final String LOG_DEBUG_FILE_NAME = "DEBUG";
    
    private static PrintWriter writer;
    private static File currentLogFile;
    /**
     * SimpleDateFormat is not thread-safe. sdfLogEntry and sdfLogFile are used only inside
     * class-synchronized methods; sdfLogArchive is used only on the export thread.
     */
    private static final SimpleDateFormat sdfLogEntry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Minute resolution, so two files opened within the same minute share one name. The append
     * mode used below then adds to that file instead of truncating it.
     */
    private static final SimpleDateFormat sdfLogFile = new SimpleDateFormat("yyyyMMddHHmm");
    private static final SimpleDateFormat sdfLogArchive = new SimpleDateFormat("yyyyMMdd");
    
    private static Thread compressorThread;
    private static File compressorTargetDir;
    /**
     * While true, println skips its explicit flush. The export thread sets this and resets it when
     * archiving ends.
     */
    private static boolean disableFlush = false;
    
    private static boolean consoleOutput = true;
    /**
     * Nothing is written at any level until setEnabled(true) is called. debugMode only adds the
     * debug, info and skip levels on top of that.
     */
    private static boolean logEnabled = false;  //Logging disabled by default
    private static boolean debugMode = false;   //Debug mode disabled by default
    /**
     * Initialisation is lazy: every public entry point checks this flag instead of relying on a
     * static block.
     */
    private static boolean initialized = false;
    
    private GriplinkLog() {
        // Private constructor - class will only use static methods
    }
    
    /**
     * Initialize the logging system. Creates the log directory if it doesn't exist
     * and checks for the DEBUG file to determine if debug mode should be enabled.
     */
    private static void initialize() {
        String userHome = System.getProperty("user.home");
        String logDirPath = String.format("%s/%s", userHome, LOG_DIR);
        File logDir = new File(logDirPath);
        
        // Create log directory if it doesn't exist
        if (!logDir.exists()) {
            // The result of mkdirs is not checked. If the directory is missing, createLogFile
            // fails and messages reach only the console.
            logDir.mkdirs();
        }
        
        // Check for DEBUG file to enable debug mode
        File debugFile = new File(logDir, LOG_DEBUG_FILE_NAME);
        // The DEBUG file is checked only once. Creating or deleting it later has no effect,
        // because initialized is never reset.
        debugMode = debugFile.exists();
        
        initialized = true;
    }
    
    /**
     * Create the log file with the current timestamp and prepare the PrintWriter.
     */
    private static void createLogFile() {
        // At most one file is open at a time. After closeLogFile, the next message opens a new
        // timestamped file.
        if (writer != null) {
            // Log file already created
            return;
        }
        
        try {
            String userHome = System.getProperty("user.home");
            String logDirPath = String.format("%s/%s", userHome, LOG_DIR);
            String logFileName = String.format("%s-%s.%s", 
                LOG_FILE_NAME, 
                sdfLogFile.format(new Date()), 
                LOG_FILE_EXT);
            
            // For example, griplink-<yyyyMMddHHmm>.log inside ~/.griplink.
            currentLogFile = new File(logDirPath, logFileName);
            
            // Create PrintWriter in append mode with auto-flush
            writer = new PrintWriter(new FileWriter(currentLogFile, true), true);
            
            // Log file creation success to console
            System.out.println("GRIPLINK log file created: " + currentLogFile.getAbsolutePath());
            
        } catch (IOException e) {
            // If file creation fails, write to console and try to continue
            System.err.println("GRIPLINK failed to create log file: " + e.getMessage());
            e.printStackTrace();
            // Leaving writer null makes each later println retry creating the file.
            writer = null;
            currentLogFile = null;
        }
    }
    
    /**
     * Close the current log file
     */
    private static void closeLogFile() {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
                System.out.println("GRIPLINK log file closed: " + 
                    (currentLogFile != null ? currentLogFile.getAbsolutePath() : "unknown"));
            } catch (Exception e) {
                System.err.println("GRIPLINK error closing log file: " + e.getMessage());
            } finally {
                // Cleared in finally, so even a failed close lets the next message open a fresh
                // file.
                writer = null;
                currentLogFile = null;
            }
        }
    }
    
    /**
     * Recursively add all files of the given directory to the zip archive,
     * with entry names relative to dirPath.
     */
    private static void zipLog(String archiveFileName, String dirPath, File dirObj, ZipOutputStream zipout) throws IOException {
        if (archiveFileName == null || dirPath == null || dirObj == null || zipout == null) {
            return;
        }
        
        // A dirObj that is not a directory is ignored. Files are collected only while walking
        // directories.
        if (dirObj.isDirectory()) {
            FileInputStream fis = null;
            
            try {
            	File[] listOfFiles = dirObj.listFiles();
                for (File file : listOfFiles) {
                    if (file.isDirectory()) {
                        zipLog(archiveFileName, dirPath, file, zipout);
                    } else {
                        fis = new FileInputStream(file);
                        String fileName = file.getCanonicalPath();
                        // The entry name is the canonical path with the first dirPath.length()
                        // characters removed. For example, dirPath /home/u/.griplink and file
                        // /home/u/.griplink/griplink-x.log give /griplink-x.log. dirPath must
                        // match the start of each canonical path.
                        String entryName = fileName.substring(dirPath.length(), fileName.length());
                        System.out.println("Packe " + entryName);
                        zipout.putNextEntry(new ZipEntry(entryName));
                        // Copies in 2048-byte chunks. read returns -1 at end of file, which ends
                        // the loop.
                        byte[] bytes = new byte[2048];
                        int length;
                        while ((length = fis.read(bytes, 0, bytes.length)) > 0) {
                            zipout.write(bytes, 0, length);
                        }
                        fis.close();
                    }
                }
            } catch (FileNotFoundException exc) {
                logException(exc, "Archive file not found");
                throw exc;
            } catch (IOException exc) {
                logException(exc, "I/O error during file compression");
                throw exc;
            } finally {
                try {
                    // Closes a stream left open when a copy fails mid-file. On success this
                    // repeats close on the last file, which has no effect on a closed stream.
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException exc) {
                    logException(exc, "I/O error when closing archive");
                }
            }
        }
    }
    
    /**
     * Not used; archiving runs in the thread started by exportZip.
     */
    @Override
    public void run() {
    }
    
    /**
     * Check if logging is enabled.
     * @return true if logging is enabled, false otherwise
     */
    public static boolean isEnabled() {
        if (!initialized) {
        	initialize();
        }
        return logEnabled;
    }
    
    /**
     * Enable or disable logging. When enabling, prints a user-visible message to console.
     * When disabling, closes any open log file.
     * @param enabled true to enable logging, false to disable
     */
    public static synchronized void setEnabled(boolean enabled) {
        if (!initialized) {
        	initialize();
        }
        
        // A message is printed only on an actual change, so repeated calls with the same value
        // print nothing.
        if (enabled && !logEnabled) {
            logEnabled = true;
            System.out.println("GRIPLINK logging ENABLED");
        } else if (!enabled && logEnabled) {
            logEnabled = false;
            // Because the file is closed here, re-enabling starts a new timestamped file on the
            // next message.
            closeLogFile();
            System.out.println("GRIPLINK logging DISABLED");
        } else {
            logEnabled = enabled;
        }
    }
    
    /**
     * Check if debug mode is enabled. Debug mode is enabled if the DEBUG file
     * existed when the logging system was initialized.
     * @return true if debug mode is enabled, false otherwise
     */
    public static boolean isDebugMode() {
        if (!initialized) {
        	initialize();
        }
        return debugMode;
    }
    
    /**
     * Log an exception with full stack trace. Only logs if logging is enabled.
     * @param e Exception to log
     * @param extra string describing exception details
     */
    public static synchronized void logException(Exception e, String extra) {
        if (!initialized) {
        	initialize();
        }
        
        // While disabled nothing is written, not even to the console. The println calls below
        // re-enter the class lock held here, so the message, details and stack trace stay
        // together.
        if (!logEnabled) {
            return;
        }
        
        // Always log exception type and message
        println("[EXCEPTION] " + e.toString());
        println("[EXCEPTION] Details: " + extra);
        
        // Add stack trace to log file if available
        if (writer != null) {
            // When a file is open, the stack trace goes only to the file, not to the console.
            e.printStackTrace(writer);
        } else {
            // Fallback: print stack trace to console if log file unavailable
            e.printStackTrace();
        }
    }
    
    /**
     * Write a message to the log file and console. The log file is created on first call.
     * @param text Message to log
     */
    public static synchronized void println(String text) {
        // This runs before initialize, but logEnabled can only become true through setEnabled,
        // which initialises first.
        if (!logEnabled) {
            return;
        }
        
        if (!initialized) {
        	initialize();
        }
        
        // Create log file on first use
        if (writer == null) {
        	// Creation may fail and leave writer null. The message then reaches the console only.
        	createLogFile();
        }
        
        // Format message with timestamp
        String timestamp = sdfLogEntry.format(new Date());
        String message = String.format("[%s] %s", timestamp, text);
        
        // Output to console or logger
        if (consoleOutput) {
            // consoleOutput is never changed in this class, so every logged message also goes to
            // standard output.
            System.out.println(message);
        }
        
        // Write to file if available
        if (writer != null) {
            writer.println(message);
            if (!disableFlush) {
                writer.flush();
            }
        }
    }
    
    /**
     * Write a debug message to the log file. Only logs if:
     * 1. Logging is enabled (logEnabled flag)
     * 2. Debug mode is enabled (DEBUG file exists)
     * @param text Debug message to log
     */
    public static synchronized void debug(String text) {
        if (!initialized) {
        	initialize();
        }
        
        // Only log debug messages if debug mode is enabled
        if (debugMode) {
        	println("[DEBUG] " + text);
        }
    }
    
    /**
     * Write a info message to the log file. Only logs if debug mode is enabled.
     * @param text Info message to log
     */
    public static synchronized void info(String text) {
        if (!initialized) {
        	initialize();
        }
        
        // Only log info messages if debug mode is enabled
        if (debugMode) {
        	println("[INFO] " + text);
        }
    }
    
    /**
     * Write a warning message to the log file.
     * @param text Warning message to log
     */
    public static synchronized void warn(String text) {
    	// warn and error are written whenever logging is enabled, whatever the debug mode.
    	println("[WARN] " + text);
    }
    
    /**
     * Write a error message to the log file.
     * @param text Error message to log
     */
    public static synchronized void error(String text) {
    	println("[ERROR] " + text);
    }
    
    /**
     * Write a skip message to the log file.
     * @param text Skip message to log
     */
    public static synchronized void skip(String text) {
        if (!initialized) {
        	initialize();
        }
        
        // Only log skip messages if debug mode is enabled
        if (debugMode) {
        	println("[SKIP] " + text);
        }
    }
    
    /**
     * Export the log directory as a zip archive into the specified directory.
     * Disables flushing during compression.
     * 
     * @param targetDir Directory to save the archive to
     */
    public static void exportZip(String targetDir) {
        // Archiving runs on a new thread so the caller returns at once. The outcome is reported
        // later in a dialog.
        compressorTargetDir = new File(targetDir);
        compressorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String userHome = System.getProperty("user.home");
                String logDirPath = String.format("%s/%s", userHome, LOG_DIR);
                // Day resolution, for example griplink-yyyyMMdd.zip. A second export on the same
                // day into the same directory replaces the first, because FileOutputStream
                // truncates.
                String archiveName = String.format("%s-%s.zip", 
                    LOG_FILE_NAME, 
                    sdfLogArchive.format(new Date()));
                
                ZipOutputStream zipOut = null;
                
                synchronized(GriplinkLog.class) {
                    // Flush current log before archiving
                    if (writer != null) {
                        // Pushes buffered output into the current log file so the archive contains
                        // everything logged so far.
                        writer.flush();
                    }
                    disableFlush = true;
                }
                
                try {
                    System.out.println("targetDir: " + compressorTargetDir.getCanonicalPath());
                    File archiveFile = new File(compressorTargetDir, archiveName);
                    System.out.println("Creating archive " + archiveFile.getCanonicalPath());
                    zipOut = new ZipOutputStream(new FileOutputStream(archiveFile.getCanonicalPath()));
                    // targetDir must lie outside ~/.griplink. Otherwise the directory walk also
                    // reaches the archive being written.
                    zipLog(archiveName, logDirPath, new File(logDirPath), zipOut);
                } catch (FileNotFoundException exc) {
                    logException(exc, "Failed to compress log files");
                    // Dialogs are posted to the event dispatch thread because Swing components
                    // must not be shown from this worker thread.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, String.format("Failed to export log files: Path not found"));
                        }
                    });
                    // The finally block still runs, so flushing is re-enabled, and no success
                    // dialog follows.
                    return;
                } catch (Exception exc) {
                    logException(exc, "Failed to compress log files");
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(null, String.format("Failed to export log files: Unknown error"));
                        }
                    });
                    return;
                } finally {
                    try {
                        if (zipOut != null) {
                            zipOut.close();
                        }
                    } catch (IOException exc) {
                        logException(exc, "Failed to close archive");
                    }
                    // Reset in finally so a failed export never leaves flushing disabled.
                    disableFlush = false;
                }
                
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, String.format("Log files successfully exported to file"));
                    }
                });
            }
        });
        compressorThread.start();
    }
}
