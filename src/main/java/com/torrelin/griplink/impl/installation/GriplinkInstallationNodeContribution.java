/*
 * Backs the installation screen of the gripper integration. It keeps settings (IP, multi-port
 * mode, logging, controller mode) in the persisted DataModel and emits a helper script function
 * for error codes. It talks to a local daemon in two ways: HTTP requests for health, disconnect,
 * proxy config, device commands and rescans, and line-based TCP socket messages for daemon
 * commands. The constructor builds the Tool I/O controller and registers this instance with the
 * GriplinkAddressProvider singleton; every address getter here delegates to that singleton.
 * Blocking network work runs off the Swing thread on two executors or a SwingWorker, and dialogs
 * are posted back with EventQueue.invokeLater.
 */
package com.torrelin.griplink.impl.installation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.resource.ControllableResourceModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.ActionResult;
import com.torrelin.griplink.impl.common.DaemonCommandInterface;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.ProxyConfig;
import com.torrelin.griplink.impl.common.UTF8Control;
import com.torrelin.griplink.impl.common.address.GriplinkAddressProvider;
import com.torrelin.griplink.impl.daemon.GriplinkDaemonService;
import com.torrelin.griplink.impl.program.GriplinkProgramNodeConnectView;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdActionView;
import com.torrelin.griplink.impl.tooliocontroller.GriplinkToolIOController;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Also implements DaemonCommandInterface, so this instance can stand as a caller of
 * performDaemonCmd. As a caller it discards replies and only logs errors.
 */
public class GriplinkInstallationNodeContribution
  implements InstallationNodeContribution, DaemonCommandInterface
{
  private final InstallationAPIProvider apiProvider;
  /**
   * May be null when the daemon bundle is unavailable. getDaemonStatus checks for that before
   * anything else.
   */
  private       GriplinkDaemonService   daemonService;
  /**
   * Persisted store for the keys GriplinkIP, EthernetMultiPortMode, LoggingEnabled and
   * ControllerMode. Each getter supplies its own default and does not write that default back.
   */
  private       DataModel               dataModel;
  private final GriplinkInstallationNodeView view;
  private final KeyboardInputFactory    keyboardFactory;
  /**
   * Localized texts, used for the generated root script and for the invalid-IP dialog.
   */
  private       ResourceBundle          localResources;
  /**
   * Assigned once in the constructor. Its initial mode comes from the persisted ControllerMode,
   * and setControllerMode keeps it in step afterwards.
   */
  private final GriplinkToolIOController          toolIOController;

  /**
   * Immutable result of a status check. state is a short code such as READY or TIMEOUT, message is
   * user-facing text, and severity selects the colour.
   */
  public static class DaemonStatus {
      public final String state;
      public final String message;
      public final Severity severity;

      public enum Severity { OK, WARNING, ERROR }

      public DaemonStatus(String state, String message, Severity severity) {
          this.state = state;
          this.message = message;
          this.severity = severity;
      }

      /**
       * OK maps to green, WARNING to orange and ERROR to red. The gray default is not reached by
       * any of the three enum constants.
       */
      public String getColor() {
          switch (severity) {
              case OK: return "green";
              case WARNING: return "orange";
              case ERROR: return "red";
              default: return "gray";
          }
      }
  }

  /**
   * A single worker runs daemon commands one at a time, in submission order, so a slow command
   * delays those queued behind it. The thread is a daemon thread, so it does not keep the JVM
   * alive.
   */
  private final ExecutorService daemonCmdExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "GL-DaemonCmd");
          t.setDaemon(true);
          return t;
      }
  });

  /**
   * One worker plus a queue of capacity one, with DiscardPolicy. Example: three quick rescan
   * requests give one that runs, one that waits, and a third that is dropped silently, with no
   * dialog.
   */
  private final ExecutorService rescanExecutor = new ThreadPoolExecutor(
      1, 1,
      0L, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<Runnable>(1),
      new ThreadFactory() {
          @Override
          public Thread newThread(Runnable r) {
              Thread t = new Thread(r, "GL-Rescan");
              t.setDaemon(true);
              return t;
          }
      },
      new ThreadPoolExecutor.DiscardPolicy()
  );

  /**
   * Pause between /health polls in waitForDaemonReady.
   */
  private static final int DAEMON_READY_POLL_MS = 500;
  /**
   * Overall budget for waitForDaemonReady. With 500 ms sleeps plus up to 1 s of connect and read
   * timeouts per attempt, this allows at most about 60 attempts.
   */
  private static final int DAEMON_READY_TIMEOUT_MS = 30_000;

  /**
   * The order of assignments matters. dataModel must be set before getLoggingEnabled and
   * isToolIOMode read it, and the address provider is given this instance only after the Tool I/O
   * controller exists.
   */
  public GriplinkInstallationNodeContribution(InstallationAPIProvider apiProvider, 
                                              GriplinkInstallationNodeView view, 
                                              GriplinkDaemonService service, 
                                              DataModel model) {
    this.apiProvider = apiProvider;
    // Cached for keyboardInitText so each keyboard request skips the API lookup chain.
    this.keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
    this.daemonService = service;
    this.dataModel = model;
    this.view = view;
    
    // Load locales
    this.localResources = ResourceBundle.getBundle("GriplinkLocals", Locale.getDefault(), new UTF8Control());

    // Initialize logging - load from persisted data
    boolean loggingEnabled = getLoggingEnabled();
    // Applies the persisted logging flag before the constructor's own log calls below.
    GriplinkLog.setEnabled(loggingEnabled);
    GriplinkLog.warn("[STARTUP] Constructor: logging=" + loggingEnabled);

    // Initialize Tool I/O controller and address provider (reads persisted ControllerMode)
    ControllableResourceModel resourceModel = apiProvider.getInstallationAPI().getControllableResourceModel();
    // The initial Tool I/O flag is true only when the stored ControllerMode is exactly FLEXGRIP.
    this.toolIOController = new GriplinkToolIOController(
        resourceModel, this, isToolIOMode());
    // Registers this contribution with the process-wide address provider. getHttpPort,
    // getDaemonAddress and getTcpIpAddress all read from it afterwards.
    GriplinkAddressProvider.getInstance().setInstallation(this);
    GriplinkLog.info("[AddressProvider] " + GriplinkAddressProvider.getInstance().toString());
  }

  /**
   * Builds the GUI, loads stored settings into it and syncs the logging checkbox, then starts the
   * periodic status refresh. closeView stops the refresh, so the two calls are expected in pairs.
   */
  public void openView() {
    view.openGUI();
    view.updateGriplinkSettings();
    view.setLoggingChecked(getLoggingEnabled());
    // Start status refresh when view opens
    view.startStatusRefreshTimer();
  }

  public void closeView() {
    // Stop status refresh when view closes
    view.stopStatusRefreshTimer();
  }

  /**
   * Helper functions are written before the root script, so script emitted afterwards can call
   * err_to_str.
   */
  @Override
  public void generateScript(ScriptWriter writer) {
    generateHelperFunctions(writer);
    GriplinkScriptGenerator.generateRootScript(writer, localResources);
  }

  /**
   * Emits a script function that turns a numeric error code, passed as a string, into text. It
   * covers codes 0 to 25 and 100 to 104. Example: "7" gives "Checksum error", and "42" falls
   * through to "Unknown code: 42". writer.end closes the def block.
   */
  private void generateHelperFunctions(ScriptWriter writer) {
    // Write reverse lookup function to convert error codes to string
    writer.appendLine("def err_to_str(err_code_str):");
    // The code is converted once with to_num, and the if-chain below compares that number.
    writer.assign("code", "to_num(err_code_str)");
    writer.appendLine("if (code == 0):      return \"No error\" end");
    writer.appendLine("if (code == 1):      return \"Data overrun\" end");
    writer.appendLine("if (code == 2):      return \"Value out of range\" end");
    writer.appendLine("if (code == 3):      return \"Service or data is not available\" end");
    writer.appendLine("if (code == 4):      return \"The device is not initialized\" end");
    writer.appendLine("if (code == 5):      return \"Timeout error\" end");
    writer.appendLine("if (code == 6):      return \"No memory available\" end");
    writer.appendLine("if (code == 7):      return \"Checksum error\" end");
    writer.appendLine("if (code == 8):      return \"Access denied\" end");
    writer.appendLine("if (code == 9):      return \"Invalid handle\" end");
    writer.appendLine("if (code == 10):     return \"Invalid parameter\" end");
    writer.appendLine("if (code == 11):     return \"Index out of bounds\" end");
    writer.appendLine("if (code == 12):     return \"General I/O-Error\" end");
    writer.appendLine("if (code == 13):     return \"Error while reading from a device\" end");
    writer.appendLine("if (code == 14):     return \"Error while writing to a device\" end");
    writer.appendLine("if (code == 15):     return \"Resource not found\" end");
    writer.appendLine("if (code == 16):     return \"Resource not open\" end");
    writer.appendLine("if (code == 17):     return \"Resource already exists\" end");
    writer.appendLine("if (code == 18):     return \"No communication available\" end");
    writer.appendLine("if (code == 19):     return \"Service unavailable within current state\" end");
    writer.appendLine("if (code == 20):     return \"Unsupported feature\" end");
    writer.appendLine("if (code == 21):     return \"Inconsistent data\" end");
    writer.appendLine("if (code == 22):     return \"Syntax error\" end");
    writer.appendLine("if (code == 23):     return \"Unknown command\" end");
    writer.appendLine("if (code == 24):     return \"Command aborted\" end");
    writer.appendLine("if (code == 25):     return \"Command failed\" end");
    writer.appendLine("if (code == 100):    return \"Tool I/O access not granted\" end");
    writer.appendLine("if (code == 101):    return \"Tool I/O access revoked\" end");
    writer.appendLine("if (code == 102):    return \"Tool I/O scan in progress\" end");
    writer.appendLine("if (code == 103):    return \"Tool I/O interface is starting up\" end");
    writer.appendLine("if (code == 104):    return \"Tool I/O interface is shutting down\" end");
    writer.appendLine("return str_cat(\"Unknown code: \", err_code_str)");
    writer.end();
        
  }

  /**
   * Returns a string keyboard prefilled with the current value. Callers pair it with the callback
   * from keyboardICbTextfieldString.
   */
  public KeyboardTextInput keyboardInitText(String initialValue) {
    KeyboardTextInput keyboardInput = keyboardFactory.createStringKeyboardInput();
    keyboardInput.setInitialValue(initialValue);
    return keyboardInput;
  }

  /**
   * The callback routes keyboard input by the text field's name, which has the form type#index.
   * Example: "tefGriplinkIpAddress#0" splits into type tefGriplinkIpAddress and index 0, which
   * leads to setGriplinkIP. Any other type is only logged.
   */
  public KeyboardInputCallback<String> keyboardICbTextfieldString(final JTextField tfeCallback) {
      return (new KeyboardInputCallback<String>(){
        @Override
        public void onOk(String inputVal) {
          String elementName;
          String elementType;
          int    elementIdx = -1;

          // The field shows the input before validation. If setGriplinkIP rejects the value, it
          // restores the field through view.resetIpAddress.
          tfeCallback.setText(inputVal);
          elementName = tfeCallback.getName();
          // A name without "#", a non-numeric index or a null name throws here. The handler then
          // logs and returns, leaving the text in the field but not persisted.
          try {
            elementType = elementName.split("#")[0];
            elementIdx = Integer.valueOf(elementName.split("#")[1]);
          }
          catch(Exception exc) {
            GriplinkLog.logException(exc, "Failed to get element type and/or index");
            return;
          }

          // A negative parsed index, for example from "#-1", is logged as out of range and nothing
          // is stored.
          if(elementIdx >= 0) {
            if(elementType.equals("tefGriplinkIpAddress")) {
              setGriplinkIP(inputVal);
            }
            else {
              GriplinkLog.error("[INSTALLATION] KeyboardInput handler: Unhandled element '" + elementType + "'");
            }
          }
          else {
              GriplinkLog.error("[INSTALLATION] KeyboardInput handler: Element index " + elementIdx + " out of range");
          }
        }
      });
  }


  // Public methods to access settings
  // ---------------------------------
  // IP Address validation regex:
  // - Matches: 0-255 for each octet (e.g., 192.168.1.40)
  // - Rejects: out of range values (256, 999), wrong format (192.168.1), non-numeric
  // - Pattern: octet.octet.octet.octet where octet = 0-255
  private static final String IP_ADDRESS_REGEX =
    "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" +  // First octet: 0-255
    "(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$";  // Remaining 3 octets: .0-255

  public void setGriplinkIP(String ip) {
    final String trimmed = ip.trim();
    if (trimmed.matches(IP_ADDRESS_REGEX)) {
      dataModel.set("GriplinkIP", trimmed);
      GriplinkLog.info("[INSTALLATION] Ethernet IP set to: " + trimmed);
    } else {
      view.resetIpAddress(dataModel.get("GriplinkIP", "192.168.1.40"));
      // The dialog is queued on the Swing event thread, so this method returns before the user
      // sees it.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(null, String.format("%s: %s", localResources.getString("MESSAGES.INVALID_IP_ADDRESS.TEXT"), trimmed));
        }
      });
    }
  }

  public String getGriplinkIP() {
    return dataModel.get("GriplinkIP", "192.168.1.40");
  }

  public void setMultiPortMode(boolean enabled) {
    dataModel.set("EthernetMultiPortMode", enabled);
    GriplinkLog.info("[INSTALLATION] Multi-port mode set to: " + enabled);
  }

  /**
   * Reads the same key as getEthernetMultiPortMode, so the two always agree.
   */
  public boolean getMultiPortMode() {
    return dataModel.get("EthernetMultiPortMode", false);
  }

  public boolean getEthernetMultiPortMode() {
    return dataModel.get("EthernetMultiPortMode", false);
  }

  /**
   * Persists the flag and applies it to GriplinkLog at once, without waiting for a restart.
   */
  public void setLoggingEnabled(boolean enabled) {
    dataModel.set("LoggingEnabled", enabled);
    GriplinkLog.setEnabled(enabled);
    GriplinkLog.info("[INSTALLATION] Logging " + (enabled ? "enabled" : "disabled"));
  }

  public boolean getLoggingEnabled() {
    return dataModel.get("LoggingEnabled", false);
  }

  /**
   * Any string is stored as given. Only an exact, case-sensitive "FLEXGRIP" switches the
   * controller to Tool I/O mode; "GRIPLINK", other text or null switch it off. The address
   * provider state is logged after the controller is updated.
   */
  public void setControllerMode(String mode) {
    dataModel.set("ControllerMode", mode);
    GriplinkLog.info("[INSTALLATION] Controller mode set to: " + mode);

    // Update Tool I/O controller mode
    boolean isToolIO = "FLEXGRIP".equals(mode);
    if (toolIOController != null) {
      toolIOController.setMode(isToolIO);
    }

    // Log address provider state change
    logAddressProviderState();
  }

  public String getControllerMode() {
    return dataModel.get("ControllerMode", "GRIPLINK");
  }

  /**
   * A case-sensitive match, so "flexgrip" counts as not Tool I/O.
   */
  public boolean isToolIOMode() {
    return "FLEXGRIP".equals(getControllerMode());
  }

  /**
   * Get HTTP port for daemon communication.
   * Delegated to GriplinkAddressProvider.
   */
  public int getHttpPort() {
    return GriplinkAddressProvider.getInstance().getHttpPort();
  }

  /**
   * Get daemon HTTP address (IP:Port).
   * Delegated to GriplinkAddressProvider.
   */
  public String getDaemonAddress() {
    return GriplinkAddressProvider.getInstance().getHttpAddress();
  }

  /**
   * Get daemon TCP/IP address for device commands.
   * Delegated to GriplinkAddressProvider.
   */
  public String getTcpIpAddress() {
    // sendDaemonCmd uses this as the socket host for non-daemon commands.
    return GriplinkAddressProvider.getInstance().getTcpIpAddress();
  }

  /**
   * Log current address provider state.
   * Called when controller mode changes.
   */
  private void logAddressProviderState() {
    GriplinkLog.info("[AddressProvider] Mode changed - state: " + GriplinkAddressProvider.getInstance().toString());
  }

  /**
   * Get current Tool I/O access status as string.
   * Delegated to GriplinkToolIOController.
   */
  public String getToolIOAccessStatus() {
    // A sentinel string returned in place of the controller's status when no controller exists.
    if (toolIOController == null) {
      return "NOT_AVAILABLE";
    }
    return toolIOController.getAccessStatusString();
  }

  /**
   * Get current daemon action status by querying daemon health endpoint.
   * <p>Two-stage check:
   * <ol>
   *   <li>OSGi process state (DaemonService) &mdash; if the process is not
   *       running, return the process state without querying HTTP.</li>
   *   <li>HTTP {@code /health} endpoint &mdash; if the process is running,
   *       query its state. A non-READY state is shown in orange/warning to
   *       alert the user. Errors are shown in red/error.</li>
   * </ol>
   *
   * @return DaemonStatus object containing state, message, and color
   */
  public DaemonStatus getDaemonStatus() {
    // Stage 1: Check OSGi process state
    if (daemonService == null) {
      // Without the service no process state is available, so the check stops with an error.
      GriplinkLog.error("[CONDITION] DaemonService is null — OSGi bundle may not have started");
      return new DaemonStatus("UNINITIALIZED", "Tool-I/O Interface Error", DaemonStatus.Severity.ERROR);
    }

    // Only an exact "RUNNING" continues to the HTTP probe. This keeps the refresh from issuing
    // requests while the process is down.
    String processState = daemonService.getStateString();
    if (!"RUNNING".equals(processState)) {
      return statusForProcess(processState);
    }

    // Stage 2: Process is running — check daemon health via HTTP
    return queryDaemonHealth();
  }

  /**
   * Map OSGi process state to a DaemonStatus when the process is NOT running.
   */
  private DaemonStatus statusForProcess(String processState) {
    // STARTING becomes an orange warning. Any other non-running state becomes red, with the raw
    // state as its code. Example: "STOPPED" gives state STOPPED and the message "Tool-I/O
    // Interface Error".
    if ("STARTING".equals(processState)) {
      return new DaemonStatus("STARTING", "Waiting for Tool-I/O Access", DaemonStatus.Severity.WARNING);
    }
    // Any other process state
    GriplinkLog.error("[CONDITION] Daemon process not running — processState=" + processState);
    return new DaemonStatus(processState, "Tool-I/O Interface Error", DaemonStatus.Severity.ERROR);
  }

  /**
   * Query daemon HTTP /health endpoint and map the reported sub-state
   * to a DaemonStatus. Called only when the OSGi process state is RUNNING.
   */
  @SuppressWarnings("unchecked")
  private DaemonStatus queryDaemonHealth() {
    // Connect and read are each limited to 500 ms, so one status refresh blocks for at most about
    // 1 s.
    HttpURLConnection connection = null;
    try {
      URL url = new URL(String.format("http://%s/health", getDaemonAddress()));
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(500); // 500ms timeout
      connection.setReadTimeout(500);

      int responseCode = connection.getResponseCode();
      // A non-200 reply is reported as HTTP_ERROR without reading the body.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        GriplinkLog.error("[CONDITION] /health returned HTTP " + responseCode + " from " + getDaemonAddress());
        return new DaemonStatus("HTTP_ERROR", "Tool-I/O Interface Error", DaemonStatus.Severity.ERROR);
      }

      // Read response
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream()));
      StringBuilder response = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        response.append(line);
      }
      // Lines are joined without separators. JSON parsing does not depend on line breaks.
      reader.close();

      Gson gson = new Gson();
      Type type = new TypeToken<Map<String, Object>>(){}.getType();
      // The JSON is parsed into a generic map. An empty body makes Gson return null, and a
      // non-string "state" fails the cast. Either case lands in the generic catch as UNREACHABLE.
      Map<String, Object> health = gson.fromJson(response.toString(), type);
      String state = (String) health.get("state");

      return statusForDaemonState(state);

    } catch (ConnectException e) {
      // Connection refused — daemon not yet listening
      return new DaemonStatus("STARTING", "Waiting for Tool-I/O Access", DaemonStatus.Severity.WARNING);
    } catch (SocketTimeoutException e) {
      // Covers both connect and read timeouts and is shown as a warning. A ConnectException,
      // meaning the connection was refused, is handled just before this and becomes STARTING.
      GriplinkLog.warn("[CONDITION] /health timed out (>500ms) at " + getDaemonAddress());
      return new DaemonStatus("TIMEOUT", "Waiting for Tool-I/O Access", DaemonStatus.Severity.WARNING);
    } catch (Exception e) {
      GriplinkLog.error("[CONDITION] /health unreachable at " + getDaemonAddress()
          + " — " + e.getClass().getSimpleName() + ": " + e.getMessage());
      // Any other failure, such as a bad address or a parse error, becomes a red UNREACHABLE.
      return new DaemonStatus("UNREACHABLE", "Tool-I/O Interface Error", DaemonStatus.Severity.ERROR);
    } finally {
      // Runs on every exit path, including the early HTTP_ERROR return.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Map a known daemon sub-state (from /health) to a DaemonStatus.
   * Unknown states (including null) produce ERROR severity.
   */
  private static DaemonStatus statusForDaemonState(String state) {
    // Only READY yields OK. STARTUP and WAITING_FOR_TOOLIO share the same waiting text. Example:
    // "SCANNING_DEVICES" gives an orange "Scanning devices", and null is reported with the code
    // UNKNOWN.
    if ("READY".equals(state)) {
      return new DaemonStatus(state, "Ready", DaemonStatus.Severity.OK);
    }
    if ("WAITING_FOR_TOOLIO".equals(state)) {
      return new DaemonStatus(state, "Waiting for Tool-I/O Access", DaemonStatus.Severity.WARNING);
    }
    if ("SCANNING_DEVICES".equals(state)) {
      return new DaemonStatus(state, "Scanning devices", DaemonStatus.Severity.WARNING);
    }
    if ("WAITING_FOR_DEVICE".equals(state)) {
      return new DaemonStatus(state, "Waiting for device", DaemonStatus.Severity.WARNING);
    }
    if ("STARTUP".equals(state)) {
      return new DaemonStatus(state, "Waiting for Tool-I/O Access", DaemonStatus.Severity.WARNING);
    }
    // Any other state (including null) is unexpected
    String code = (state != null) ? state : "UNKNOWN";
    GriplinkLog.error("[CONDITION] Unexpected daemon state: " + code);
    return new DaemonStatus(code, "Tool-I/O Interface Error", DaemonStatus.Severity.ERROR);
  }

  /**
   * Sends the disconnect action and returns true only when the JSON reply has status 0. A non-2xx
   * reply makes getInputStream throw an IOException, so it returns false. An empty body parses to
   * null and then fails on .status, which also yields false.
   */
  public boolean disconnectRobot() {
    boolean res = true;
    HttpURLConnection con = null;
    BufferedReader in = null;

    try {
      String address = getDaemonAddress();
      String url_disconnect_str = String.format("http://%s/api/v1/cmd?action=disconnect", address);
      URL     url_disconnect    = new URL(url_disconnect_str);
      con = (HttpURLConnection)url_disconnect.openConnection();
      con.setRequestMethod("GET");
      con.setRequestProperty("Content-Type", "application/json");
      con.setConnectTimeout(500);
      con.setReadTimeout(500);

      // Read response
      in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String    inputLine;
      StringBuilder response = new StringBuilder();

      while((inputLine = in.readLine()) != null) {
        response.append(inputLine).append("\n");
      }

      String json_str = response.toString();
      Gson   gson     = new GsonBuilder().serializeNulls().create();
      ActionResult actionResult = gson.fromJson(json_str, ActionResult.class);
      res = (actionResult.status == 0);
    }
    catch (MalformedURLException mfue) {
      GriplinkLog.logException(mfue, "Malformed URL for disconnect");
      res = false;
    }
    catch (NoRouteToHostException nrthe) {
      GriplinkLog.logException(nrthe, "No route to host. Check GRIPLINK connection and IP address.");
      res = false;
    }
    catch (IOException ioe) {
      GriplinkLog.logException(ioe, "IOException during disconnect");
      res = false;
    }
    catch (Exception e) {
      GriplinkLog.logException(e, "Failed to parse disconnect response");
      res = false;
    }
    finally {
      // Closes the reader first, then releases the connection. A close failure is only logged and
      // does not change the result.
      if(in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          GriplinkLog.debug("Error closing reader: " + ioe.getMessage());
        }
      }
      if(con != null) {
        con.disconnect();
      }
    }
    return res;
  }

  /**
   * Returns null on any failure: connect or read timeout after 500 ms, a non-2xx status, or bad or
   * empty JSON. Callers treat null as "daemon not reachable".
   */
  private ProxyConfig fetchProxyConfig() {
    HttpURLConnection con    = null;
    BufferedReader    in     = null;
    ProxyConfig       result = null;

    try {
      String address = getDaemonAddress();
      URL    url_config = new URL(String.format("http://%s/api/v1/proxy/config", address));

      con = (HttpURLConnection)url_config.openConnection();
      con.setRequestMethod("GET");
      con.setRequestProperty("Content-Type", "application/json");
      con.setConnectTimeout(500);
      con.setReadTimeout(500);

      in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String    inputLine;
      StringBuilder response = new StringBuilder();

      while((inputLine = in.readLine()) != null) {
        response.append(inputLine).append("\n");
      }

      Gson gson = new GsonBuilder().serializeNulls().create();
      result = gson.fromJson(response.toString(), ProxyConfig.class);
    }
    catch (Exception e) {
      GriplinkLog.logException(e, "Failed to fetch proxy config");
    }
    finally {
      if(in != null) {
        try {
          in.close();
        } catch (IOException ignored) {}
      }
      if(con != null) {
        con.disconnect();
      }
    }
    return result;
  }

  /**
   * Role values outside 0 to 2, like a missing config, count as UNREACHABLE. Role 2 returns
   * INVALID_ROLE together with the config, and roles 0 and 1 return SUCCESS. Example: role 3 gives
   * UNREACHABLE and role 1 gives SUCCESS.
   */
  public ConnectionCheckResult checkGriplinkProxyConfig() {
    ProxyConfig proxyCfg = fetchProxyConfig();
    if (proxyCfg == null || proxyCfg.common == null) {
      return new ConnectionCheckResult(ConnectionCheckResult.Status.UNREACHABLE, null);
    }
    if (proxyCfg.common.role < 0 || proxyCfg.common.role > 2) {
      return new ConnectionCheckResult(ConnectionCheckResult.Status.UNREACHABLE, null);
    }
    if (proxyCfg.common.role == 2) {
      return new ConnectionCheckResult(ConnectionCheckResult.Status.INVALID_ROLE, proxyCfg);
    }
    return new ConnectionCheckResult(ConnectionCheckResult.Status.SUCCESS, proxyCfg);
  }

  /**
   * The view parameter shadows the field of the same name. It returns false only when the fetch
   * failed; a config with a null common section is still passed on.
   */
  public boolean updateGriplinkProxyConfig(GriplinkProgramNodeConnectView view) {
    ProxyConfig proxyCfg = fetchProxyConfig();
    if (proxyCfg == null) {
      return false;
    }
    view.updateGriplinkProxyConfig(proxyCfg);
    return true;
  }

  /**
   * A negative assigned_port targets every port via "port/all". Params are appended in the
   * LinkedHashMap's insertion order as key=value. Example: port 2, action "move" and {pos=10} give
   * ".../port/2/device/cmd?action=move&pos=10".
   */
  public boolean performDeviceCmd(int assigned_port, String action_str, LinkedHashMap<String, String> params, GriplinkProgramNodeCmdActionView view) {
    boolean res = true;
    String  address = null;

    address = getDaemonAddress();

    String url_command_str = "";
    HttpURLConnection con          = null;
    InputStream       inStream     = null;
    ActionResult      actionResult = null;

    if(assigned_port < 0) {
      url_command_str = String.format("http://%s/api/v1/port/all/device/cmd?action=%s", 
                                              address, 
                                              action_str);
    }
    else {
     url_command_str = String.format("http://%s/api/v1/port/%d/device/cmd?action=%s", 
                                              address, 
                                              assigned_port, 
                                              action_str);
    }
    if(params.size() > 0) {
      for(Map.Entry<String,String> e : params.entrySet()) {
        url_command_str += "&";
        url_command_str += String.format("%s=%s", e.getKey(), e.getValue());
      }
    }
 
    GriplinkLog.debug("[INSTALLATION][CMD] URL: " + url_command_str);
    try {
      URL url_command = new URL(url_command_str);
    
      con = (HttpURLConnection)url_command.openConnection();
      con.setRequestMethod("GET");
      con.setRequestProperty("Content-Type", "application/json");
      // Only the connect timeout is set here, at 3 s, which is longer than the 500 ms used by the
      // status and config calls.
      con.setConnectTimeout(3000);
      inStream = con.getInputStream();
    }
    catch(MalformedURLException mfue) {
      GriplinkLog.error("[performDeviceCmd] Malformed URL: " + mfue.getMessage());
      GriplinkLog.logException(mfue, "MalformedURLException");
      res = false;
    }
    catch(NoRouteToHostException nrthe) {
      GriplinkLog.error("[performDeviceCmd] No route to host - device disconnected or incorrect IP");
      GriplinkLog.logException(nrthe, "NoRouteToHostException. Check, if GRIPLINK device is connected, configured correctly and running. Check, if IP address is correct.");
      res = false;
    }
    catch(IOException ioe) {
      GriplinkLog.error("[performDeviceCmd] HTTP connection failed: " + ioe.getMessage());
      GriplinkLog.logException(ioe, "IOException");
      res = false;
      // An HTTP error status makes getInputStream throw. Reading the error stream lets the
      // daemon's JSON error body still reach the view.
      inStream = con.getErrorStream();
    }
    finally {
      try {
        if(inStream != null) {
          BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
          String    inputLine;
          StringBuffer response = new StringBuffer();

          while((inputLine = in.readLine()) != null) {
            response.append(inputLine + "\n");
          }
          in.close();
          
          String json_str = response.toString();
          GriplinkLog.debug("[INSTALLATION][CMD] Response: " + json_str);
          try {
            Gson gson = new GsonBuilder().serializeNulls().create();
            actionResult = gson.fromJson(json_str, ActionResult.class);
            // A non-zero status marks the command as failed. A body that cannot be parsed is only
            // logged, so res keeps its prior value and actionResult stays null.
            if (actionResult.status != 0) {
              res = false;
            }
          }
          catch(Exception e) {
            GriplinkLog.logException(e, "Exception");
          }
        } else {
          GriplinkLog.error("[performDeviceCmd] No response stream available (connection timeout or error)");
          // This return inside finally ends the method here, so the view is not called when no
          // stream exists.
          return res;
        }
      }
      catch(Exception e) {
        GriplinkLog.logException(e, "Failed to parse JSON data.");
        res = false;
      }
    }

    // actionResult may be null when parsing failed. processActionResult receives it as is.
    view.processActionResult(actionResult);
    return res;
  }

  // Rescan - triggers daemon rescan via HTTP API, results shown in popup
  public void performRescan(GriplinkInstallationNodeView viewRef) {
    // The HTTP call runs on the rescan executor, and the dialog is posted back to the Swing
    // thread. A request that arrives while one rescan is running and another is queued is dropped.
    rescanExecutor.execute(new Runnable() {
      @Override
      public void run() {
        final String json = callRescanEndpoint();
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (json == null) {
              JOptionPane.showMessageDialog(null,
                  "<html>Could not reach daemon.<br>Check that the Tool I/O interface is running.</html>",
                  "Rescan Failed", JOptionPane.ERROR_MESSAGE);
            } else {
              showRescanResult(json);
            }
          }
        });
      }
    });
  }

  /**
   * Sends an empty-bodied POST. setDoOutput and closing the output stream make the request go out
   * with zero length. The read timeout is 10 s, far longer than the 500 ms used elsewhere. Returns
   * null on a non-200 reply or any exception.
   */
  private String callRescanEndpoint() {
    HttpURLConnection con = null;
    BufferedReader in = null;
    try {
      URL url = new URL(String.format("http://%s/rescan", getDaemonAddress()));
      con = (HttpURLConnection) url.openConnection();
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/json");
      con.setConnectTimeout(500);
      con.setReadTimeout(10000);
      con.setDoOutput(true);
      con.getOutputStream().close();

      int responseCode = con.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        GriplinkLog.error("[RESCAN] HTTP error " + responseCode);
        return null;
      }

      in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      StringBuilder response = new StringBuilder();
      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        response.append(inputLine);
      }
      return response.toString();
    } catch (Exception e) {
      GriplinkLog.logException(e, "Rescan HTTP call failed");
      return null;
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ignored) {}
      }
      if (con != null) {
        con.disconnect();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void showRescanResult(String json) {
    try {
      Gson gson = new Gson();
      Type type = new TypeToken<Map<String, Object>>(){}.getType();
      Map<String, Object> result = gson.fromJson(json, type);

      boolean serialPresent = Boolean.TRUE.equals(result.get("serial_present"));

      StringBuilder html = new StringBuilder();
      html.append("<html><table border='0' cellpadding='4'>");

      // Serial device status
      html.append("<tr><td colspan='4'><b>Serial Device:</b> ");
      html.append(serialPresent
          ? "<font color='green'>Present</font>"
          : "<font color='red'>Not Found</font>");
      html.append("</td></tr>");

      // Table header
      html.append("<tr><td><b>Port</b></td><td><b>Device</b></td><td><b>Serial Number</b></td><td><b>Firmware</b></td></tr>");

      // Port entries
      List<Map<String, Object>> ports = (List<Map<String, Object>>) result.get("ports");
      if (ports != null && !ports.isEmpty()) {
        for (Map<String, Object> p : ports) {
          int portNum = ((Number) p.get("port")).intValue();
          String name = String.valueOf(p.get("name"));
          String sn = p.get("sn") != null ? String.valueOf(p.get("sn")) : "";
          String firmware = p.get("firmware") != null ? String.valueOf(p.get("firmware")) : "";
          html.append("<tr>");
          html.append("<td>Port ").append(portNum).append("</td>");
          html.append("<td><font color='green'>").append(name).append("</font></td>");
          html.append("<td><font color='green'>").append(sn).append("</font></td>");
          html.append("<td><font color='green'>").append(firmware).append("</font></td>");
          html.append("</tr>");
        }
      } else if (serialPresent) {
        html.append("<tr><td colspan='4'><font color='gray'>No devices detected</font></td></tr>");
      }

      html.append("</table></html>");

      JOptionPane.showMessageDialog(null, html.toString(),
          "Rescan Results", JOptionPane.PLAIN_MESSAGE);
    } catch (Exception e) {
      GriplinkLog.logException(e, "Failed to parse rescan result");
      JOptionPane.showMessageDialog(null, "Failed to parse rescan results",
          "Rescan Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Check if Tool I/O is properly configured.
   * This should be checked before sending device commands.
   * Delegates to GriplinkToolIOController.
   */
  public boolean isToolIOConfigured() {
    return toolIOController != null && toolIOController.isConfigValid();
  }

  /**
   * commandStr must be non-null. The prefix decides both the executor path in performDaemonCmd and
   * the target host in sendDaemonCmd.
   */
  public static boolean isDaemonCommand(String commandStr) {
    return commandStr.startsWith(DAEMON_CMD_PREFIX);
  }

  @Override 
  public void performDaemonCmd(String command, DaemonCommandInterface caller, boolean checkToolIOConfig) {
    if (checkToolIOConfig && !isToolIOConfigured()) {
      GriplinkLog.error("Tool I/O not configured correctly - command " + command + " cannot be sent");
      JOptionPane.showMessageDialog(null,
        "Tool I/O must be configured correctly. Please grant Tool I/O control in Installation.",
        "Invalid Tool I/O Configuration",
        JOptionPane.ERROR_MESSAGE);
      return;
    }

    if (isDaemonCommand(command)) {
      daemonCmdExecutor.submit(new Runnable() {
        public void run() {
          if (command.contains("PERMITTED")) {
            if (!waitForDaemonReady()) {
              caller.processDaemonCmdError(command, new ConnectException("Daemon not ready"),
                "Timed out waiting for daemon to start");
              return;
            }
          }
          sendDaemonCmd(command, caller);
        }
      });
    } else {
      new SwingWorker<Void, Void>() {
        @Override
        protected Void doInBackground() {
          sendDaemonCmd(command, caller);
          return null;
        }
      }.execute();
    }
  }

  /**
   * Any HTTP 200 from /health counts as ready, whatever state it reports. getDaemonStatus, by
   * contrast, needs READY to show OK. The deadline is checked before each attempt. An interrupt
   * restores the thread's interrupt flag and returns false.
   */
  private boolean waitForDaemonReady() {
    long deadline = System.currentTimeMillis() + DAEMON_READY_TIMEOUT_MS;
    int attempts = 0;
    GriplinkLog.info("Waiting for daemon to become ready...");
    while (System.currentTimeMillis() < deadline) {
      attempts++;
      HttpURLConnection con = null;
      try {
        URL url = new URL(String.format("http://%s/health", getDaemonAddress()));
        con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(500);
        con.setReadTimeout(500);
        con.setRequestMethod("GET");
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
          GriplinkLog.info("Daemon ready (health OK after " + attempts + " attempt(s))");
          return true;
        }
      } catch (Exception ignored) {
        // connection refused or timeout — daemon not ready yet
      } finally {
        if (con != null) con.disconnect();
      }

      try {
        Thread.sleep(DAEMON_READY_POLL_MS);
      } catch (InterruptedException ie) {
        GriplinkLog.warn("Daemon readiness wait interrupted");
        Thread.currentThread().interrupt();
        return false;
      }
    }
    GriplinkLog.error("Daemon did not become ready within " + (DAEMON_READY_TIMEOUT_MS / 1000) + "s");
    return false;
  }

  /**
   * Non-daemon commands are checked again here. When Tool I/O is not configured they are dropped
   * without any callback to the caller, even if performDaemonCmd was told to skip the check.
   */
  private void sendDaemonCmd(String command, DaemonCommandInterface daemonCommandInterface) {
    if (!isDaemonCommand(command) && !isToolIOConfigured()) {
      GriplinkLog.warn("Tool I/O not configured - device commands not permitted");
      return;
    }

    Socket socket = null;
    PrintWriter out = null;
    BufferedReader in = null;

    try {
      // Daemon commands always go to the local loopback host, and other commands go to the address
      // provider's TCP host. Both use the same fixed port.
      String targetHost = isDaemonCommand(command) ? "127.0.0.1" : this.getTcpIpAddress();
      int port = 10001;

      socket = new Socket(targetHost, port);
      out = new PrintWriter(socket.getOutputStream(), true);

      // The PrintWriter was created with autoflush, so println sends the command at once.
      out.println(command);

      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // Exactly one reply line is read. It is null if the peer closes without answering, and the
      // caller receives that null.
      String response = in.readLine();
      daemonCommandInterface.processDaemonCmdResponse(command, response);

    } catch (SocketException e) {
      daemonCommandInterface.processDaemonCmdError(command, e, "Socket error");
    } catch (IOException e) {
      daemonCommandInterface.processDaemonCmdError(command, e, "I/O error");
    } catch (Exception e) {
      daemonCommandInterface.processDaemonCmdError(command, e, "Unexpected error");
    } finally {
      // Closes the reader, then the writer, then the socket. Close errors are only logged at debug
      // level.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          GriplinkLog.debug("Error closing reader: " + e.getMessage());
        }
      }
      if (out != null) {
        out.close();
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          GriplinkLog.debug("Error closing socket: " + e.getMessage());
        }
      }
    }
  }

  /**
   * When this instance is the caller, replies are discarded.
   */
  @Override
  public void processDaemonCmdResponse(String commandStr, String responseStr) {
    // Nothing to do
  }

  @Override
  public void processDaemonCmdError(String commandStr, Exception e, String notes) {
      GriplinkLog.error(String.format("Daemon command error - Command: %s", commandStr));
      GriplinkLog.error(String.format("Exception: %s", e.getMessage()));
      GriplinkLog.error(String.format("Notes: %s", notes));
  }

}
