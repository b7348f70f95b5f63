package com.torrelin.griplink.impl.tooliocontroller;

import com.ur.urcap.api.domain.resource.ControllableResourceModel;
import com.ur.urcap.api.domain.resource.tooliointerface.AnalogInputModeConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.CommunicationInterfaceConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;
import com.ur.urcap.api.domain.resource.tooliointerface.control.AnalogInputModeConfigFactory;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceControlEvent;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceControllable;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceController;
import com.torrelin.griplink.impl.common.DaemonCommandInterface;
import com.torrelin.griplink.impl.common.GriplinkLog;

/**
 * Controls Tool I/O access for Griplink.
 * Supports the Tool I/O mode toggle with proper link/unlink lifecycle.
 *
 *
 * <p>
 * <b>Tool I/O Mode Behavior:</b>
 * </p>
 * <ul>
 * <li><b>Ethernet Mode (toolIOMode = false):</b>
 *     <ul>
 *     <li>Daemon is NOT permitted to access tool I/O</li>
 *     <li>Tool voltage set to 0V</li>
 *     </ul>
 * </li>
 * <li><b>Tool I/O Mode (toolIOMode = true):</b>
 *     <ul>
 *     <li>Tool voltage set to 24V</li>
 *     <li>RS485 configured (115200 baud, no parity, 1 stop bit, idle 1.5 / 3.5)</li>
 *     <li>Daemon is permitted to access tool I/O</li>
 *     </ul>
 * </li>
 * <li><b>Transitions:</b>
 *     <ul>
 *     <li>Entering Tool I/O: activate 24V, configure RS485, send DAEMON_TOOLIFACCESS_PERMITTED</li>
 *     <li>Exiting Tool I/O: send DAEMON_TOOLIFACCESS_REVOKED, set 0V</li>
 *     </ul>
 * </li>
 * </ul>
 *
 * <p>
 * <b>Timing:</b> Links/unlinks resources on onControlGranted/onControlToBeRevoked
 * (when control is actually GRANTED/REVOKED), and on mode changes while control is held.
 * </p>
 */
public class GriplinkToolIOController implements ToolIOInterfaceController {

    // ===========================================================================
    // FIELDS
    // ===========================================================================

    /** Tool I/O interface for querying configuration via getters. */
    private final ToolIOInterface toolIOInterface;

    /** Command interface for performing daemon commands. */
    private final DaemonCommandInterface daemonInterface;

    /** Controllable tool I/O instance (set when control is granted). */
    private ToolIOInterfaceControllable controllableInstance;

	/** Mode toggle: false = Ethernet mode, true = Tool I/O mode. */
	private volatile boolean toolIOMode;

	/**
	 * Guard so activate/deactivate stay idempotent for repeated start/stop cycles.
	 */
	private volatile boolean permittedActive = false;

    // ===========================================================================
    // CONSTRUCTOR
    // ===========================================================================

    /**
     * Create a new GriplinkToolIOController and request control.
     *
     * @param resourceModel the controllable resource model
     * @param daemonInterface the command interface to use for daemon commands
     * @param initialToolIOMode initial mode (false = Ethernet, true = Tool I/O)
     */
	public GriplinkToolIOController(ControllableResourceModel resourceModel, DaemonCommandInterface daemonInterface,
			boolean initialToolIOMode) {
        this.toolIOInterface = resourceModel.getToolIOInterface();
        this.daemonInterface = daemonInterface;
		// onControlGranted reads this to choose the mode, so it is set before control is
		// requested.
		this.toolIOMode = initialToolIOMode;

        // Request control from the platform
        resourceModel.requestControl(this);

		GriplinkLog.info("GriplinkToolIOController created (mode=" + (initialToolIOMode ? "ToolIO" : "Ethernet") + ")");
    }

    // ===========================================================================
    // LIFECYCLE CALLBACKS (Control Events from URCap Platform)
    // ===========================================================================

    /**
     * Called by the URCap platform when Tool I/O control is granted.
     * This is when we link/unlink resources based on the current mode.
     *
     * @param event the control event containing the controllable instance
     */
    @Override
    public void onControlGranted(ToolIOInterfaceControlEvent event) {
		GriplinkLog.info("Tool I/O control GRANTED (mode=" + (toolIOMode ? "ToolIO" : "Ethernet") + ")");
        // Every hardware call goes through this instance. Until a grant arrives, hasControl() is
        // false and setMode only records the mode.
        this.controllableInstance = event.getControllableResource();

		// Apply the current mode now that control is held
		applyCurrentMode();
    }

    /**
     * Called by the URCap platform BEFORE Tool I/O control is revoked.
     * We perform cleanup here (unlink resources, set 0V) before losing control.
     *
     * @param event the control event
     */
    @Override
    public void onControlToBeRevoked(ToolIOInterfaceControlEvent event) {
		GriplinkLog.info("Tool I/O control REVOKED");

		// Return hardware to a safe state
		deactivateToolIO();
        // Daemon access is revoked before tool power drops to 0V, matching the exit order used on
        // mode change.
        resetToolOutputVoltage();
    }

    // ===========================================================================
    // MODE CONTROL (Called from UI Toggle)
    // ===========================================================================

    /**
     * Change the I/O mode and immediately apply the transition if control is held.
     *
     * @param isToolIOMode true for Tool I/O, false for Ethernet
     */
    public void setMode(boolean isToolIOMode) {
        // Setting the current mode again is a no-op and does not reapply hardware settings.
        if (this.toolIOMode == isToolIOMode) {
            return;
        }

		GriplinkLog.info("Mode changed: " + (isToolIOMode ? "Ethernet \u2192 Tool I/O" : "Tool I/O \u2192 Ethernet"));
        // The mode is stored even without control, so the next onControlGranted applies it.
        this.toolIOMode = isToolIOMode;

        // Only apply transition if we currently have control
        if (hasControl()) {
            applyCurrentMode();
        }
    }

    /**
     * Enter or leave Tool I/O based on the active mode flag.
     */
	private void applyCurrentMode() {
		if (toolIOMode) {
			activateToolIO();
		} else {
			deactivateToolIO();
            // 0V is written on every switch to Ethernet, even when deactivateToolIO found nothing
            // to revoke.
            resetToolOutputVoltage();
        }
    }

	/**
	 * Ensure daemon permission is granted and hardware configured.
	 */
	private void activateToolIO() {
		// The flag makes repeated activation skip hardware setup and the PERMITTED command. A
		// revoke clears it, so a later grant configures everything again.
		if (permittedActive) {
			return;
		}

		// Hardware is configured before PERMITTED is sent, so the daemon gets access only after
		// 24V and RS485 are set. If configuration throws, the flag stays false and nothing is
		// sent.
		configureToolHardware();
		daemonInterface.performDaemonCmd("DAEMON_TOOLIFACCESS_PERMITTED", daemonInterface, false);
		permittedActive = true;
		GriplinkLog.info("Tool I/O activated: 24V + RS485, daemon PERMITTED");
	}

	/**
	 * Revoke daemon access when leaving Tool I/O mode.
	 */
	private void deactivateToolIO() {
		if (!permittedActive) {
			return;
		}

		// REVOKED is sent while tool power is still on; callers set 0V afterwards.
		daemonInterface.performDaemonCmd("DAEMON_TOOLIFACCESS_REVOKED", daemonInterface, false);
		permittedActive = false;
		GriplinkLog.info("Tool I/O deactivated: daemon REVOKED");
	}

	public boolean hasControl() {
		// controllableInstance is null until the first grant, so this is false before then.
		return controllableInstance != null && controllableInstance.hasControl();
	}

	public String getAccessStatusString() {
		return hasControl() ? "GRANTED" : "NOT_GRANTED";
	}

	/**
	 * Reads the current settings through toolIOInterface getters, which doesn't require control.
	 * Only the first failing check is logged.
	 */
	public boolean isConfigValid() {
		if (!isRequiredToolVoltage()) {
			GriplinkLog.warn("Tool voltage not set to 24V");
			return false;
		}

        if (!isRequiredTCI()) {
			GriplinkLog.warn("Tool communication interface not configured correctly");
			return false;
		}

		return true;
	}

	private void configureToolHardware() {
		GriplinkLog.info("Configuring tool I/O: 24V, 115200 baud, 8N1");

        // Set tool voltage to 24V
        controllableInstance.setOutputVoltage(GriplinkToolIOConstants.TOOL_VOLTAGE_ON);

        // Set tool I/O interface settings
        configureRS485(
                GriplinkToolIOConstants.TOOL_IF_BAUDRATE_ON,
                GriplinkToolIOConstants.TOOL_IF_PARITY_ON,
                GriplinkToolIOConstants.TOOL_IF_STOPBITS_ON,
                GriplinkToolIOConstants.TOOL_IF_RXIDLE_ON,
                GriplinkToolIOConstants.TOOL_IF_TXIDLE_ON
        );
    }

    /**
	 * Reset tool I/O voltage to a safe level.
     */
    private void resetToolOutputVoltage() {
		GriplinkLog.info("Setting tool output voltage to 0V");
        // Requires controllableInstance, which is set only in onControlGranted.
        controllableInstance.setOutputVoltage(GriplinkToolIOConstants.TOOL_VOLTAGE_SHUTDOWN);
    }

    /**
     * Configure RS485 serial communication settings.
     *
     * @param baudrate the baud rate
     * @param parity the parity setting
     * @param stopbits the stop bits setting
     * @param rxIdle RX idle time
     * @param txIdle TX idle time
     */
    private void configureRS485(CommunicationInterfaceConfig.BaudRate baudrate,
                                 CommunicationInterfaceConfig.Parity parity,
                                 CommunicationInterfaceConfig.StopBits stopbits,
                                 double rxIdle,
                                 double txIdle) {
        // The factory comes from the controllable instance, so this runs only once control has
        // been granted.
        AnalogInputModeConfigFactory factory = controllableInstance.getAnalogInputModeConfigFactory();
        CommunicationInterfaceConfig desiredConfig = factory.createCommunicationInterfaceConfig(
                baudrate, parity, stopbits, rxIdle, txIdle);
        controllableInstance.setAnalogInputModeConfig(desiredConfig);
    }

    // ===========================================================================
    // VALIDATION HELPERS (Query via Getters)
    // ===========================================================================

    /**
     * Check if tool voltage is set to required 24V.
     *
     * @return true if voltage is 24V
     */
    private boolean isRequiredToolVoltage() {
        ToolIOInterface.OutputVoltage voltage = toolIOInterface.getOutputVoltage();
        return (voltage == GriplinkToolIOConstants.TOOL_VOLTAGE_ON);
    }

    /**
     * Check if RS485 is configured according to our requirements.
     *
     * @return true if settings match required configuration
     */
    private boolean isRequiredTCI() {
        AnalogInputModeConfig inputModeConfig = toolIOInterface.getAnalogInputModeConfig();

        // The cast below is valid only once the type is known to be the tool communication
        // interface.
        if (inputModeConfig.getConfigType() != AnalogInputModeConfig.ConfigType.TOOL_COMMUNICATION_INTERFACE) {
            return false;
        }

        CommunicationInterfaceConfig config = (CommunicationInterfaceConfig) inputModeConfig;
        if (config.getBaudRate() != GriplinkToolIOConstants.TOOL_IF_BAUDRATE_ON) {
            return false;
        }

        if (config.getParity() != GriplinkToolIOConstants.TOOL_IF_PARITY_ON) {
            return false;
        }

        if (config.getStopBits() != GriplinkToolIOConstants.TOOL_IF_STOPBITS_ON) {
            return false;
        }

        // These are minimums: idle values at or above the configured ones are accepted.
        if (config.getRxIdleChars() < GriplinkToolIOConstants.TOOL_IF_RXIDLE_ON) {
            return false;
        }

        if (config.getTxIdleChars() < GriplinkToolIOConstants.TOOL_IF_TXIDLE_ON) {
            return false;
        }
        return true;
    }


}
