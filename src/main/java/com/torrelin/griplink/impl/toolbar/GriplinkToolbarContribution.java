package com.torrelin.griplink.impl.toolbar;

import com.ur.urcap.api.contribution.toolbar.ToolbarContext;
import com.ur.urcap.api.contribution.toolbar.swing.SwingToolbarContribution;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.installation.GriplinkInstallationNodeContribution;
import com.torrelin.griplink.impl.toolbar.commands.CommandExecutor;
import com.torrelin.griplink.impl.toolbar.model.DeviceV2;
import com.torrelin.griplink.impl.toolbar.model.ParameterRangeV2;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;
import com.torrelin.griplink.impl.toolbar.model.ProfileLimitsAdapter;
import com.torrelin.griplink.impl.toolbar.presenter.ToolbarPresenterCallback;
import com.torrelin.griplink.impl.toolbar.presenter.ToolbarPresenterWithPresets;
import com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController;
import com.torrelin.griplink.impl.toolbar.service.DeviceServiceHttpV2ExtendedImpl;
import com.torrelin.griplink.impl.toolbar.service.DeviceServiceV2Extended;
import com.torrelin.griplink.impl.toolbar.state.BottomLineModel;
import com.torrelin.griplink.impl.toolbar.state.CapabilityCache;
import com.torrelin.griplink.impl.toolbar.state.DeviceIdentity;
import com.torrelin.griplink.impl.toolbar.state.EffectiveState;
import com.torrelin.griplink.impl.toolbar.state.StateHandler;
import com.torrelin.griplink.impl.toolbar.state.UISnapshot;
import com.torrelin.griplink.impl.toolbar.state.UIUpdater;
import com.torrelin.griplink.impl.toolbar.state.UiConfig;
import com.torrelin.griplink.impl.toolbar.ui.DeviceComboController;
import com.torrelin.griplink.impl.toolbar.ui.PresetLine;
import com.torrelin.griplink.impl.toolbar.ui.UIConstants;
import com.torrelin.griplink.impl.toolbar.util.SliderQuantizationUtil;
import com.torrelin.griplink.impl.toolbar.values.ValuesController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class GriplinkToolbarContribution implements SwingToolbarContribution {

	/**
	 * Fixed at class load from UiConfig. dbg output goes to standard out, not to GriplinkLog.
	 */
	private static final boolean DEBUG = UiConfig.DEBUG_UI;
	private static void dbg(String s) {
		if (DEBUG) {
			System.out.println(s);
		}
	}

	// === Local constants (centralized to reduce duplication) ===
	private static final Dimension BIG_ACTION_BUTTON_SIZE = UIConstants.BIG_ACTION_BUTTON_SIZE;
	private static final boolean USE_FIXED_RIGHT_COLUMN_POSITIONS = false;
	private static final int RIGHT_COLUMN_TOP_PADDING = 96;
	private static final int RIGHT_BUTTONS_SPACER_HEIGHT = 27;
	private static final Font UI_FONT = new Font("Arial", Font.PLAIN, 12);
	private static final int RIGHT_COLUMN_CENTER_OFFSET = 0;

	private final ToolbarContext context;
	private ToolbarPresenterWithPresets presenter;
	private JPanel rootPanel;
	
	// Pure domain logic handlers (no Swing dependencies)
	private final StateHandler stateHandler = new StateHandler();

	private UIUpdater uiUpdater;

	// Last rendered UI snapshot
	private UISnapshot lastSnap = null;

	// Transport-level state (cached from presenter)
	private volatile int lastHttpCode = 0;
	private volatile String lastDsString = null;
	private DeviceIdentity lastIdentity = null;             // last identity used for cache validation
	private CapabilityCache lastCaps = CapabilityCache.from(null);  // last capabilities snapshot
	private List lastKnownCommands = null;  // preserve last known commands across transient NOT_CONNECTED
	private ProfileLimitsAdapter lastProfileLimits = null;  // last extracted limits adapter for side panels

	// Bottom line telemetry cached from presenter callbacks; passed into snapshot
	private volatile String lastFirstDescr = null;
	private volatile String lastFirstUnit = null;
	private volatile Double lastFirstValue = null;
	private volatile boolean lastConditionValid = false;
	private volatile Double lastConditionPct = null;

	// Timestamp when we last received actual device data from presenter
	// Used to decide whether device data is still fresh when a device is selected
	private volatile long lastDeviceUpdateNanos = 0L;

	/**
	 * Volatile because render requests may be scheduled from off the EDT while the queued render
	 * clears the flag on the EDT.
	 */
	private volatile boolean renderPending = false;

	private DeviceComboController deviceComboController;

	// UI components
	private JComboBox deviceComboRef;
	private JButton enableButton;
	private JButton disableButton;
	private JButton homeButton;
	private JButton infoButton;

	private JTabbedPane tabbedPane;
	private JPanel parametersPanel;
	private JPanel presetsPanel;
	private JPanel valuesPanel;

	// PRESETS tab components
	private JComboBox presetCombo;
	private JTable presetTable;
	private DefaultTableModel presetTableModel;
	private JList presetList;	// Simple preset list
	private DefaultListModel presetListModel;  // Model for preset list
	private PresetSchemaV2 currentSchema;
	private PresetLifecycleController presetController;

	// VALUES tab components
	private JTable valuesTable;
	private DefaultTableModel valuesTableModel;
	private ValuesController valuesController;
	/**
	 * Last VALUES items shown, used only for change detection. The code keeps it non-null.
	 */
	private List<DeviceV2.ValueItemV2> lastValuesItems = new ArrayList<DeviceV2.ValueItemV2>();

	// Cache: Key = "deviceId_presetId" -> PresetValuesV2
	private final Map<String, PresetValuesV2> presetValuesCache = new HashMap<String, PresetValuesV2>();

	// Store preset metadata for devices (not full values until loaded)
	// Key = deviceID, Value = List of PresetValuesV2 with metadata only
	private final Map<Integer, List<PresetValuesV2>> devicePresetsMetadata = new HashMap<Integer, List<PresetValuesV2>>();

	// Preset loading state
	private boolean presetsLoading = false;

	// Suppress presetCombo listener notifications during programmatic updates/selection
	private volatile boolean suppressPresetComboEvents = false;

	// Expected presetCount per device
	private final Map<Integer, Integer> deviceExpectedPresetCount = new HashMap<Integer, Integer>();

	// Sequence number incremented on each debounced preset load
	private volatile int presetLoadSeq = 0;

	// Debounce timer for preset selection
	private javax.swing.Timer presetDebounceTimer = null;


	// Grip (Flexgrip) controls built in PARAMETERS
	private JSlider gripPositionSlider;
	private JLabel gripPositionLabel;
	private JSlider gripForceSlider;
	private JLabel gripForceLabel;
	private JSlider gripSpeedSlider;
	private JLabel gripSpeedLabel;
	private JCheckBox gripAutoCheckbox;

	// Release (Flexrelease) controls built in PARAMETERS
	private JSlider relPositionSlider;
	private JLabel relPositionLabel;
	private JSlider relSpeedSlider;
	private JLabel relSpeedLabel;
	private JCheckBox relAutoCheckbox;

	private JPanel gripSpeedValueLineRef;
	private JPanel relSpeedValueLineRef;
	private JLabel gripSpeedUnitLabel;
	private JLabel relSpeedUnitLabel;
	private JSeparator gripReleaseSeparatorRef;
	private JLabel gripTitleRef;
	private JLabel relTitleRef;
	private JButton gripButton;
	private JButton releaseButton;
	private JButton bigActionGripButton;
	private JButton bigActionReleaseButton;

	// ========== Right column panel for big grip/release buttons ==========
	private JPanel rightColumnPanel;
	private Component rightButtonsSpacer;
	private Integer lastKnownButtonsSpacer = RIGHT_BUTTONS_SPACER_HEIGHT;
	private Integer lastKnownRightColumnTopPad = null;
	
	// Bottom line widgets
	private JLabel statusLabel;
	private JLabel valueSummaryLabel;
	private JLabel conditionLabel;
	private JLabel conditionDotLabel; // Colored dot for connection status
	private DeviceV2 selectedDevice;
	private int lastLoadedDeviceId = -1;  // Track by ID, not object reference

	// Track which device type we've already applied limits for, to avoid rewriting UI on every poll cycle
	private String limitsAppliedForDeviceKey = null;

	private ViewAdapter viewAdapterInstance;
	
	public GriplinkToolbarContribution(ToolbarContext context) {
		this.context = context;
	}
	
	@Override
	public void openView() {
		try {
			GriplinkInstallationNodeContribution install = (GriplinkInstallationNodeContribution) context.getAPIProvider().getApplicationAPI()
				.getInstallationNode(GriplinkInstallationNodeContribution.class);
			// Without the installation node no presenter is created. The outer catch logs it and
			// the view stays without live data.
			if (install == null) {
				throw new IllegalStateException("Installation not available (GriplinkInstallationNodeContribution is null)");
			}

			// Build the real HTTP service and presenter
			DeviceServiceV2Extended service = new DeviceServiceHttpV2ExtendedImpl(install);
			presenter = new ToolbarPresenterWithPresets(service);
		
			// Apply units for ID mode vs IO mode without requiring restart
			boolean toolIOMode = install.isToolIOMode();
			// The unit labels exist only after buildUI. On an earlier openView they are null and
			// are skipped here.
			String speedUnit = ValueLabelFormatter.speedUnit(toolIOMode);
			if (gripSpeedUnitLabel != null) gripSpeedUnitLabel.setText(speedUnit);
			if (relSpeedUnitLabel != null) relSpeedUnitLabel.setText(speedUnit);
			
			// Reuse existing ViewAdapter for consistency
			if (viewAdapterInstance == null) {
				viewAdapterInstance = new ViewAdapter();
			}
			
			presenter.setCallback(viewAdapterInstance);
			presenter.start();
			
			// Load initial devices in background
			final Thread initThread = new Thread(new Runnable() {
				public void run() {
					try {
						final Object[] devices = presenter.getDevicesSnapshot();
						
						// Update UI on EDT (even if empty - let normal polling handle it)
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (viewAdapterInstance != null) {
									viewAdapterInstance.onDevicesUpdated(devices);
								}
							}
						});
					} catch (Throwable t) {
						GriplinkLog.debug("[Toolbar] Initial device load failed: " + t.getMessage());
						// Continue with empty list - normal polling will recover
					}
				}
			}, "InitialDeviceLoad");
			initThread.setDaemon(true);
			initThread.start();
		} catch (Throwable t) {
			GriplinkLog.error("[TOOLBAR] Failed to start presenter: " + t.getMessage());
		}
	}

	@Override
	public void closeView() {
		try {
			if (presenter != null) presenter.stop();
		} catch (Throwable ignored) {}
	}
	
	public JComponent getComponent() {
		// Start the presenter if the UI has not been built yet
		if (rootPanel == null) {
			// rootPanel is set only in buildUI, so each call before buildUI starts the presenter
			// again.
			openView();
		}
		return rootPanel;
	}
	
	@Override
	public void buildUI(JPanel panel) {
		if (panel == null) return;
		this.rootPanel = panel;
		panel.setLayout(new BorderLayout());
		
		// Build top panel: enable/disable/home buttons + device combo
		panel.add(buildTopPanel(), BorderLayout.NORTH);
		
		// Build middle panel: tabs + right column
		panel.add(buildMiddlePanel(), BorderLayout.CENTER);
		
		// Build bottom panel: status, positions, metrics, connection indicator
		panel.add(buildBottomPanel(), BorderLayout.SOUTH);
		
		// Initialize UIUpdater for snapshot-based UI updates
		try {
			// The queue status is read through the field on each call, because the presenter is
			// created in openView and replaced on every reopen.
			this.uiUpdater = new UIUpdater(new UIUpdater.QueueStatusProvider() {
				@Override
				public boolean isCommandQueueFull() {
					// With no presenter the queue is reported as not full and of size 0.
					return presenter != null && presenter.isCommandQueueFull();
				}
				@Override
				public int getCommandQueueSize() {
					return presenter != null ? presenter.getCommandQueueSize() : 0;
				}
			}, 
				this.enableButton,
				this.disableButton,
				this.homeButton,
				this.bigActionGripButton,
				this.bigActionReleaseButton,
				this.tabbedPane,
				this.statusLabel,
				this.valueSummaryLabel,
				this.conditionLabel,
				this.conditionDotLabel,
				this.deviceComboRef,
				this.presetListModel,
				this.presetCombo,
				this.gripPositionSlider,
				this.gripForceSlider,
				this.gripSpeedSlider,
				this.gripAutoCheckbox,
				this.relPositionSlider,
				this.relSpeedSlider,
				this.relAutoCheckbox,
				this.gripPositionLabel,
				this.gripForceLabel,
				this.gripSpeedLabel,
				this.relPositionLabel,
				this.relSpeedLabel
			);
		} catch (Throwable t) {
			GriplinkLog.error("[TOOLBAR] UIUpdater init failed: " + t.getMessage());
		}
	}
	
	/**
	 * Build high-level panel with enable/disable/home buttons and device combo.
	 */
	private JPanel buildTopPanel() {
		// Delegate layout to builder (no listeners inside)
		com.torrelin.griplink.impl.toolbar.ui.TopPanelBuilder.TopPanelComponents c =
				com.torrelin.griplink.impl.toolbar.ui.TopPanelBuilder.build(BIG_ACTION_BUTTON_SIZE, UI_FONT);

		// Cache UI references
		this.deviceComboRef = c.deviceCombo;
		this.enableButton = c.enableButton;
		this.disableButton = c.disableButton;
		this.homeButton = c.homeButton;
		this.infoButton = c.infoButton;

		// Initially disabled; enabled later by UIUpdater
		this.enableButton.setEnabled(false);
		this.disableButton.setEnabled(false);
		this.homeButton.setEnabled(false);
		this.deviceComboRef.setEnabled(false);

		// Manage device selection separately (builder has no listeners)
		this.deviceComboController = new DeviceComboController(this.deviceComboRef, new DeviceComboController.Callbacks() {
			@Override public void onDeviceSelected(DeviceV2 device) {
				dbg("[Toolbar] ========== DEVICE SELECTED ==========");
				dbg("[Toolbar] Device ID: " + (device != null ? device.getId() : "null"));
				// Plain selection passes identityChanged=false, so switching in the combo does not
				// by itself request a schema.
				handleDeviceSelected(device, false);
			}
			@Override public void onDeviceIdentityChanged(DeviceV2 newDevice, DeviceIdentity newIdentity) {
				GriplinkLog.info("Device identity changed: " + lastIdentity + " \u2192 " + newIdentity
					+ " (deviceId=" + newDevice.getId() + ")");
				// Order matters here. clearDeviceCache nulls lastIdentity, so the new identity is
				// stored afterwards. Passing true then makes handleDeviceSelected request a fresh
				// preset schema.
				clearDeviceCache();
				lastIdentity = newIdentity;
				clearPresetCacheForDevice(newDevice.getId());
				GriplinkLog.debug("Device cache cleared, requesting preset schema...");
				handleDeviceSelected(newDevice, true);
			}
			@Override public void onNoDevicesAvailable() {
				// Clear cache immediately when the device goes away
				clearDeviceCache();

				// Clear selectedDevice reference immediately
				// Don't wait for timestamp-based cache invalidation
				selectedDevice = null;

				// Reset transport state to safe defaults
				lastHttpCode = 0;
				lastDsString = null;

				scheduleRender();
			}
		});

		enableButton.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				// Send enable command to the device
				if (selectedDevice != null && presenter != null) {
					try {
						presenter.sendCommand(selectedDevice.getId(), "enable", null);
					} catch (Exception ex) {
						GriplinkLog.error("[Toolbar] Enable command failed: " + ex.getMessage());
					}
				}
			}
		});
		disableButton.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				// Send disable command to the device
				if (selectedDevice != null && presenter != null) {
					try {
						presenter.sendCommand(selectedDevice.getId(), "disable", null);
					} catch (Exception ex) {
						GriplinkLog.error("[Toolbar] Disable command failed: " + ex.getMessage());
					}
				}
			}
		});
		homeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				// Send home command to the device
				if (selectedDevice != null && presenter != null) {
					try {
						presenter.sendCommand(selectedDevice.getId(), "home", null);
					} catch (Exception ex) {
						GriplinkLog.error("[Toolbar] Home command failed: " + ex.getMessage());
					}
				}
			}
		});

		// Info button with action
		if (infoButton != null) {
			infoButton.addActionListener(new java.awt.event.ActionListener() {
				@Override public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						com.torrelin.griplink.impl.toolbar.ui.HelpDialog.show(rootPanel);
					} catch (Throwable t) {
						GriplinkLog.error("[TOOLBAR] Failed to open help: " + t.getMessage());
					}
				}
			});
		}

		return c.panel;
	}
	
	/**
	 * Build middle panel with tabs on left and action buttons on right.
	 * Tabs: IGRIP (presets), PGRIP (parameters), VALUE
	 * Right column: Grip/Release big buttons
	 */
	private JPanel buildMiddlePanel() {
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		
		// ========== Build tabbed pane on left ==========
		tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		// Apply BLUE color scheme
		customizeTabbedPaneColors(tabbedPane);
		
		// Build and add PRESETS tab
		presetsPanel = buildPresetsPanel();
		tabbedPane.addTab("IGRIP", presetsPanel);  // Tab name: PRESETS \u2192 IGRIP
		
		// Build and add PARAMETRI tab
		parametersPanel = buildParametersPanel();
		tabbedPane.addTab("PGRIP", parametersPanel);  // Tab name: PARAMETERS \u2192 PGRIP
		
		// Build and add VALUES tab
		valuesPanel = buildValuesPanel();
		tabbedPane.addTab("VALUE", valuesPanel);
	
		// Initially disabled (will enable after device selected + schema loaded)
		tabbedPane.setEnabledAt(0, false);
		tabbedPane.setEnabledAt(1, false);
		tabbedPane.setEnabledAt(2, false);
		
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		
		// ========== Right column with big action buttons ==========
		JPanel rightColumn = new JPanel();
		rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
		// Padding: top, left and right
		rightColumn.setBorder(BorderFactory.createEmptyBorder(RIGHT_COLUMN_TOP_PADDING, 16, 0, 12));
		// Hard-cap the East panel width to the exact button width to avoid stretching
		int exactWidth = 16 /*left pad*/ + BIG_ACTION_BUTTON_SIZE.width + 12 /*right pad*/;
		// Width is both paddings plus the button, for example 16 + 150 + 12 = 178 px for a 150 px
		// wide button. The same value is used for preferred, minimum and maximum width so the East
		// column never stretches.
		rightColumn.setPreferredSize(new Dimension(exactWidth, rightColumn.getPreferredSize().height));
		rightColumn.setMinimumSize(new Dimension(exactWidth, 0));
		rightColumn.setMaximumSize(new Dimension(exactWidth, Integer.MAX_VALUE));
		rightColumn.setAlignmentX(Component.RIGHT_ALIGNMENT);
		this.rightColumnPanel = rightColumn;
		
		// WR-styled big buttons: GRIP on top, RELEASE bottom
		bigActionGripButton = new WRBlueButton("GRIP");
		bigActionGripButton.setPreferredSize(BIG_ACTION_BUTTON_SIZE);
		bigActionGripButton.setMinimumSize(BIG_ACTION_BUTTON_SIZE);
		bigActionGripButton.setMaximumSize(BIG_ACTION_BUTTON_SIZE);
		bigActionGripButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		bigActionGripButton.setBorder(null);
		bigActionGripButton.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				performBigGripAction();
			}
		});

		bigActionReleaseButton = new WRBlueButton("RELEASE");
		bigActionReleaseButton.setPreferredSize(BIG_ACTION_BUTTON_SIZE);
		bigActionReleaseButton.setMinimumSize(BIG_ACTION_BUTTON_SIZE);
		bigActionReleaseButton.setMaximumSize(BIG_ACTION_BUTTON_SIZE);
		bigActionReleaseButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		bigActionReleaseButton.setBorder(null);
		bigActionReleaseButton.addActionListener(new java.awt.event.ActionListener() {
			@Override public void actionPerformed(java.awt.event.ActionEvent e) {
				performBigReleaseAction();
			}
		});
		
		// Initialize disabled (will be controlled by logic)
		bigActionGripButton.setEnabled(false);
		bigActionReleaseButton.setEnabled(false);
		
		// Add GRIP on top, RELEASE below with spacing
		rightColumn.add(Box.createVerticalStrut(24)); // small top offset
		rightColumn.add(bigActionGripButton);
		// Bigger gap between buttons for separation
		int totalGap = 60;
		// Kept in a field so the gap between the two big buttons can be adjusted later without
		// rebuilding the column.
		rightButtonsSpacer = Box.createVerticalStrut(totalGap);
		rightColumn.add(rightButtonsSpacer);
		rightColumn.add(bigActionReleaseButton);
		
		mainPanel.add(rightColumn, BorderLayout.EAST);
		
		return mainPanel;
	}
	
	/**
	 * Customize TabbedPane colors to match UR blue style
	 */
	private void customizeTabbedPaneColors(JTabbedPane tabbedPane) {
		// Apply custom UI to JTabbedPane
		tabbedPane.setUI(new javax.swing.plaf.basic.BasicTabbedPaneUI() {
			@Override
			protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
					int x, int y, int w, int h, boolean isSelected) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				// Check if tab is disabled
				boolean isEnabled = tabbedPane.isEnabledAt(tabIndex);
				
				// Set color based on state
				if (!isEnabled) {
					// Disabled tab: very light grey
					g2.setColor(UIConstants.TAB_DISABLED_BG);
				} else if (isSelected) {
					// Selected tab: UR Blue
					g2.setColor(UIConstants.UR_BLUE);
				} else {
					// Not selected (enabled): UR Grey
					g2.setColor(UIConstants.UR_GREY);
				}
				
				// Fill tab background
				g2.fillRect(x, y, w, h);
			}
			
			@Override
			protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
					int tabIndex, String title, Rectangle textRect, boolean isSelected) {
				g.setFont(font);
				
				// Check if tab is disabled
				boolean isEnabled = tabbedPane.isEnabledAt(tabIndex);
				
				// Set text color based on state
				if (!isEnabled) {
					// Disabled tab: very light grey, almost invisible
					g.setColor(UIConstants.TAB_DISABLED_FG);
				} else if (isSelected) {
					// Selected tab: white text
					g.setColor(UIConstants.COLOR_WHITE);
				} else {
					// Not selected (enabled): black text
					g.setColor(UIConstants.COLOR_BLACK);
				}
				
				// Draw text
				g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
			}
		});
	}
	
	/**
	 * Execute Grip Action - sends grip with the selected preset or flexgrip with the
	 * PARAMETRI slider values, depending on CommandExecutor.shouldUsePresetMode.
	 */
	private void performBigGripAction() {
		if (selectedDevice == null || presenter == null) return;
		
		try {
			// Determine mode: preset or flexgrip based on current tab
			if (CommandExecutor.shouldUsePresetMode(tabbedPane, lastCaps)) {
				// PRESET MODE: Use preset ID from PRESETS tab
				Integer presetIdx = getSelectedPresetIndex();
				GriplinkLog.debug("[TOOLBAR][CMD] Sending 'grip' command with preset=" + presetIdx + " to device " + selectedDevice.getId());
				Map<String, Object> params = CommandExecutor.buildPresetParams(presetIdx);
				presenter.sendCommand(selectedDevice.getId(), "grip", params);
				
			} else {
				// FLEXGRIP MODE: Use parameters from PARAMETRI tab
				// Get dynamic ranges and steps from device metadata
				ProfileLimitsAdapter profileLimits = selectedDevice.getProfileLimits();
				
				// Build parameters with CommandExecutor
				Map<String, Object> params = CommandExecutor.buildFlexGripParams(
					profileLimits,
					gripPositionSlider, gripForceSlider, gripSpeedSlider, gripAutoCheckbox,
					new CommandExecutor.SliderScaleFunction() {
						public double scale(JSlider slider, double min, double max, double step) {
							return scaleSliderToSteppedRange(slider, min, max, step);
						}
					}
				);
				
				presenter.sendCommand(selectedDevice.getId(), "flexgrip", params);
			}
		} catch (Exception ex) {
			GriplinkLog.error("[Toolbar] Flexgrip command failed: " + ex.getMessage());
		}
	}
	
	/**
	 * Execute Release Action - sends release with the selected preset or flexrelease with the
	 * PARAMETRI slider values, depending on CommandExecutor.shouldUsePresetMode.
	 */
	private void performBigReleaseAction() {
		if (selectedDevice == null || presenter == null) return;
		
		try {
			// Determine mode: preset or flexrelease based on current tab
			if (CommandExecutor.shouldUsePresetMode(tabbedPane, lastCaps)) {
				// PRESET MODE: Use preset ID from PRESETS tab
				Integer presetIdx = getSelectedPresetIndex();
				GriplinkLog.debug("[TOOLBAR][CMD] Sending 'release' command with preset=" + presetIdx + " to device " + selectedDevice.getId());
				Map<String, Object> params = CommandExecutor.buildPresetParams(presetIdx);
				presenter.sendCommand(selectedDevice.getId(), "release", params);
				
			} else {
				// FLEXRELEASE MODE: Use parameters from PARAMETRI tab
				// Get dynamic ranges and steps from device metadata
				ProfileLimitsAdapter profileLimits = selectedDevice.getProfileLimits();
				
				// Build parameters with CommandExecutor
				Map<String, Object> params = CommandExecutor.buildFlexReleaseParams(
					profileLimits,
					relPositionSlider, relSpeedSlider, relAutoCheckbox,
					new CommandExecutor.SliderScaleFunction() {
						public double scale(JSlider slider, double min, double max, double step) {
							return scaleSliderToSteppedRange(slider, min, max, step);
						}
					}
				);
				
				presenter.sendCommand(selectedDevice.getId(), "flexrelease", params);
			}
		} catch (Exception ex) {
			GriplinkLog.error("[Toolbar] Flexrelease command failed: " + ex.getMessage());
		}
	}
	
	/**
	 * Get the currently selected preset index from PRESETS tab
	 * Handles PresetInfo, ComboItem, Number types
	 * Returns 0 (default preset) if no preset is selected or the selection is invalid
	 */
	private int getSelectedPresetIndex() {
		// Preset 0 is used whenever nothing usable is selected, so a grip or release is still sent
		// with a preset.
		int presetIdx = 0;
		try {
			Object selectedItem = (presetCombo != null) ? presetCombo.getSelectedItem() : null;
			if (selectedItem == null) {
				// No preset selected, default to preset 0
				GriplinkLog.debug("[TOOLBAR][PRESET] No preset selected, defaulting to preset 0");
				return presetIdx;
			}
			
			if (selectedItem instanceof PresetInfo) {
				presetIdx = ((PresetInfo) selectedItem).index;
			} else if (selectedItem instanceof PresetLifecycleController.ComboItem) {
				presetIdx = ((PresetLifecycleController.ComboItem) selectedItem).index;
			} else if (selectedItem instanceof Number) {
				presetIdx = ((Number) selectedItem).intValue();
			} else {
				// Unknown type, default to preset 0
				GriplinkLog.debug("[TOOLBAR][PRESET] Unknown combo item type: " + selectedItem.getClass().getName() + ", defaulting to preset 0");
				presetIdx = 0;
			}
		} catch (Throwable t) {
			// Error extracting preset index, default to 0
			GriplinkLog.debug("[TOOLBAR][PRESET] Error extracting preset index: " + t.getMessage() + ", defaulting to preset 0");
			presetIdx = 0;
		}
		
		return presetIdx;
	}

	/**
	 * Maps a slider position to the parameter's stepped range.
	 */
	private static double scaleSliderToSteppedRange(JSlider slider, double min, double max, double step) {
		return SliderQuantizationUtil.scaleSliderToSteppedRange(slider, min, max, step);
	}

	/**
	 * Applies a parameter range to the slider; precision is not used.
	 */
	private static void configureSliderWithRange(JSlider slider, ParameterRangeV2 range, int precision) {
		SliderQuantizationUtil.configureSliderWithRange(slider, range);
	}

	/**
	 * Build PRESETS panel with preset combo and preset value list.
	 */
	private JPanel buildPresetsPanel() {
		com.torrelin.griplink.impl.toolbar.ui.PresetsPanelBuilder.PresetsPanelComponents p =
				com.torrelin.griplink.impl.toolbar.ui.PresetsPanelBuilder.build(UI_FONT);
		this.presetCombo = p.presetCombo;
		this.presetList = p.presetList;

		// Combo actionPerformed (selection)
		this.presetCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dbg("[Toolbar][DEBUG] presetCombo.actionPerformed; selectedItem=" + presetCombo.getSelectedItem() + ", suppress=" + suppressPresetComboEvents);
				// PresetLifecycleController sets this flag through the Suppressor while it fills
				// or selects combo items. Those programmatic changes also fire actionPerformed and
				// must not start a preset load.
				if (suppressPresetComboEvents) {
					return; // guard against programmatic updates and selection
				}
				if (!presetCombo.isEnabled()) {
					return; // ignore user interaction when disabled (e.g., not connected)
				}
				// Logic in separate method to separate Swing event handler from business logic
				onPresetSelected();
			}
		});

		// Popup visible: lazy load schema on demand
		this.presetCombo.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
				dbg("[Toolbar][PRESET POPUP] Popup opening; selectedDevice=" + (selectedDevice != null ? selectedDevice.getId() : "null") +
				                   ", presenter=" + (presenter != null ? "ok" : "null"));
				if (!presetCombo.isEnabled()) {
					return; // popup shouldn't open
				}
				if (selectedDevice == null || presenter == null) {
					return; // no device yet
				}
				if (presetsLoading) {
					return; // already loading
				}

				// Load only if schema or combo items are missing
				boolean hasSchema = (currentSchema != null);
				// A load starts only when the schema or the combo items are missing. Opening the
				// popup again with both present sends nothing.
				boolean hasItems = (presetCombo.getItemCount() > 0);
				boolean needsLoad = !hasSchema || !hasItems;

				dbg("[Toolbar][PRESET POPUP] hasSchema=" + hasSchema + ", hasItems=" + hasItems + ", needsLoad=" + needsLoad);

				if (!needsLoad) {
					return; // have valid schema and presets
				}

				// Show loading UI using controller
				presetsLoading = true;
				if (presetController != null) presetController.onWillLoadSchema();

				// Request schema from device
				dbg("[Toolbar][PRESET POPUP] Requesting preset schema for device " + selectedDevice.getId());
				presenter.requestPresetSchemaAsync(selectedDevice.getId());
			}
		});

		// Presets display: use JList model
		this.presetListModel = new javax.swing.DefaultListModel();
		this.presetList.setModel(presetListModel);

		// Initialize reusable controller for preset combo/limit lifecycle
		try {
			com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController.Suppressor suppressor =
				new com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController.Suppressor() {
					public void set(boolean value) { suppressPresetComboEvents = value; }
				};
			com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController.PresetValuesRenderer renderer =
				new com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController.PresetValuesRenderer() {
					public void display(PresetValuesV2 values) { displayPresetData(values); }
				};
			this.presetController = new com.torrelin.griplink.impl.toolbar.presets.PresetLifecycleController(
				this.presetCombo, this.presetListModel, this.presetTableModel, suppressor, renderer);
		} catch (Throwable t) {
			GriplinkLog.error("[TOOLBAR] Failed to init PresetLifecycleController: " + t.getMessage());
		}

		return p.panel;
	}

	/**
	 * Build PARAMETERS panel with Grip and Release sections.
	 * Grip: position, force, speed and AUTO; Release: position, speed and AUTO.
	 */
	private JPanel buildParametersPanel() {
		com.torrelin.griplink.impl.toolbar.ui.ParametersPanelBuilder.ParametersPanelComponents p =
				com.torrelin.griplink.impl.toolbar.ui.ParametersPanelBuilder.build(UI_FONT);

		JPanel panel = p.panel;
		this.gripTitleRef = p.gripTitle;
		this.relTitleRef = p.relTitle;
		this.gripReleaseSeparatorRef = p.separator;

		// Assign sliders/labels/checkboxes and small unit labels
		this.gripPositionSlider = p.gripPositionSlider; this.gripPositionLabel = p.gripPositionLabel;
		this.gripForceSlider = p.gripForceSlider; this.gripForceLabel = p.gripForceLabel;
		this.gripSpeedSlider = p.gripSpeedSlider; this.gripSpeedLabel = p.gripSpeedLabel; this.gripAutoCheckbox = p.gripAutoCheckbox;
		this.relPositionSlider = p.relPositionSlider; this.relPositionLabel = p.relPositionLabel;
		this.relSpeedSlider = p.relSpeedSlider; this.relSpeedLabel = p.relSpeedLabel; this.relAutoCheckbox = p.relAutoCheckbox;
		this.gripSpeedUnitLabel = p.gripSpeedUnit; this.relSpeedUnitLabel = p.relSpeedUnit;
		this.gripSpeedValueLineRef = p.gripSpeedValueLine;
		this.relSpeedValueLineRef = p.relSpeedValueLine;

		// Local aliases for reuse in listeners below
		final JPanel gripSpeedValueLine = p.gripSpeedValueLine;
		final JPanel relSpeedValueLine = p.relSpeedValueLine;
		// Ensure initial label text is empty when AUTO is checked
		try {
			if (gripAutoCheckbox != null) {
				// AUTO starts checked. The speed sliders sit at their minimum, disabled, with the
				// value line hidden.
				gripAutoCheckbox.setSelected(true);
				if (gripSpeedSlider != null) { gripSpeedSlider.setValue(gripSpeedSlider.getMinimum()); gripSpeedSlider.setEnabled(false); }
				if (gripSpeedLabel != null) gripSpeedLabel.setText("");
				try { if (gripSpeedValueLine != null) gripSpeedValueLine.setVisible(false); } catch (Throwable ignored) {}
			}
			if (relAutoCheckbox != null) {
				relAutoCheckbox.setSelected(true);
				if (relSpeedSlider != null) { relSpeedSlider.setValue(relSpeedSlider.getMinimum()); relSpeedSlider.setEnabled(false); }
				if (relSpeedLabel != null) relSpeedLabel.setText("");
				try { if (relSpeedValueLine != null) relSpeedValueLine.setVisible(false); } catch (Throwable ignored) {}
			}
		} catch (Throwable ignored) {}
		
		// Setup listeners for labels sync (using stored metadata)
		gripPositionSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				// Use limits last applied from the device
				if (lastProfileLimits == null) return;
				ParameterRangeV2 gripPos = lastProfileLimits.getGripPosition();
				double v = scaleSliderToSteppedRange(source, gripPos.getMin(), gripPos.getMax(), gripPos.getStep());
				// Locale.US keeps a dot as the decimal separator regardless of system locale.
				// Positions show two decimals, force and speed none.
				gripPositionLabel.setText(String.format(java.util.Locale.US, "%.2f", v));
			}
		});
		
		gripForceSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				if (lastProfileLimits == null) return;
				ParameterRangeV2 gripForce = lastProfileLimits.getGripForce();
				double v = scaleSliderToSteppedRange(source, gripForce.getMin(), gripForce.getMax(), gripForce.getStep());
				gripForceLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
			}
		});
		
		gripSpeedSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				// If AUTO is checked, keep the label hidden (empty) and skip scaled updates
				if (gripAutoCheckbox != null && gripAutoCheckbox.isSelected()) {
					gripSpeedLabel.setText("");
					return;
				}
				if (lastProfileLimits == null) return;
				ParameterRangeV2 gripSpeed = lastProfileLimits.getGripSpeed();
				double v = scaleSliderToSteppedRange(source, gripSpeed.getMin(), gripSpeed.getMax(), gripSpeed.getStep());
				gripSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
			}
		});
		
		gripAutoCheckbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				boolean auto = gripAutoCheckbox.isSelected();
				gripSpeedSlider.setEnabled(!auto);
				if (auto) {
					// Force slider to minimum when AUTO is checked
					GriplinkLog.debug("[TOOLBAR][AUTO] Grip AUTO checked: setting slider to minimum position");
					// setValue fires the change listener. That listener sees AUTO checked and
					// keeps the label empty.
					try { gripSpeedSlider.setValue(gripSpeedSlider.getMinimum()); } catch (Throwable ignored) {}
					// Log position after setting to minimum
					GriplinkLog.debug("[TOOLBAR][AUTO] Grip slider position after AUTO checked: " + gripSpeedSlider.getValue());
					// Clear and hide the speed value when AUTO is active
					gripSpeedLabel.setText("");
					// The parent is revalidated so the layout closes the gap left by the hidden
					// value line.
					try { if (gripSpeedValueLine != null) { gripSpeedValueLine.setVisible(false); gripSpeedValueLine.getParent().revalidate(); gripSpeedValueLine.getParent().repaint(); } } catch (Throwable ignored) {}
				} else {
					// Log position when AUTO is unchecked (before label update)
					GriplinkLog.debug("[TOOLBAR][AUTO] Grip AUTO unchecked: slider position BEFORE = " + gripSpeedSlider.getValue());
					// Rehydrate label immediately when AUTO is unchecked
					if (lastProfileLimits != null) {
						ParameterRangeV2 gripSpeed = lastProfileLimits.getGripSpeed();
						GriplinkLog.debug("[TOOLBAR][AUTO] Grip speed limits: min=" + gripSpeed.getMin() +
						              ", max=" + gripSpeed.getMax() + ", default=" + gripSpeed.getDefault());
						// The slider was forced to its minimum when AUTO was checked, so the value
						// shown right after unchecking is the range minimum unless it was moved
						// since.
						double v = scaleSliderToSteppedRange(gripSpeedSlider, gripSpeed.getMin(), gripSpeed.getMax(), gripSpeed.getStep());
						GriplinkLog.debug("[TOOLBAR][AUTO] Grip slider position AFTER unchecking AUTO = " +
						              gripSpeedSlider.getValue() + ", maps to speed = " + v + " mm/s");
						gripSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
					} else {
						gripSpeedLabel.setText("");
					}
					// Show the speed value line again when AUTO unchecked
					try { if (gripSpeedValueLine != null) { gripSpeedValueLine.setVisible(true); gripSpeedValueLine.getParent().revalidate(); gripSpeedValueLine.getParent().repaint(); } } catch (Throwable ignored) {}
				}
			}
		});
		
		relPositionSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				if (lastProfileLimits == null) return;
				ParameterRangeV2 releasePos = lastProfileLimits.getReleasePosition();
				double v = scaleSliderToSteppedRange(source, releasePos.getMin(), releasePos.getMax(), releasePos.getStep());
				relPositionLabel.setText(String.format(java.util.Locale.US, "%.2f", v));
			}
		});
		
		relSpeedSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				// If AUTO is checked, keep the label hidden (empty) and skip scaled updates
				if (relAutoCheckbox != null && relAutoCheckbox.isSelected()) {
					relSpeedLabel.setText("");
					return;
				}
				if (lastProfileLimits == null) return;
				ParameterRangeV2 releaseSpeed = lastProfileLimits.getReleaseSpeed();
				double v = scaleSliderToSteppedRange(source, releaseSpeed.getMin(), releaseSpeed.getMax(), releaseSpeed.getStep());
				relSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
			}
		});
		
		relAutoCheckbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				boolean auto = relAutoCheckbox.isSelected();
				relSpeedSlider.setEnabled(!auto);
				if (auto) {
					// Force slider to minimum when AUTO is checked
					GriplinkLog.debug("[TOOLBAR][AUTO] Release AUTO checked: setting slider to minimum position");
					try { relSpeedSlider.setValue(relSpeedSlider.getMinimum()); } catch (Throwable ignored) {}
					// Log position after setting to minimum
					GriplinkLog.debug("[TOOLBAR][AUTO] Release slider position after AUTO checked: " + relSpeedSlider.getValue());
					// Clear and hide the speed value when AUTO is active
					relSpeedLabel.setText("");
					try { if (relSpeedValueLine != null) { relSpeedValueLine.setVisible(false); relSpeedValueLine.getParent().revalidate(); relSpeedValueLine.getParent().repaint(); } } catch (Throwable ignored) {}
				} else {
					// Log position when AUTO is unchecked (before label update)
					GriplinkLog.debug("[TOOLBAR][AUTO] Release AUTO unchecked: slider position BEFORE = " + relSpeedSlider.getValue());
					// Rehydrate label immediately when AUTO is unchecked
					if (lastProfileLimits != null) {
						ParameterRangeV2 releaseSpeed = lastProfileLimits.getReleaseSpeed();
						GriplinkLog.debug("[TOOLBAR][AUTO] Release speed limits: min=" + releaseSpeed.getMin() +
						              ", max=" + releaseSpeed.getMax() + ", default=" + releaseSpeed.getDefault());
						double v = scaleSliderToSteppedRange(relSpeedSlider, releaseSpeed.getMin(), releaseSpeed.getMax(), releaseSpeed.getStep());
						GriplinkLog.debug("[TOOLBAR][AUTO] Release slider position AFTER unchecking AUTO = " +
						              relSpeedSlider.getValue() + ", maps to speed = " + v + " mm/s");
						relSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
					} else {
						relSpeedLabel.setText("");
					}
					// Show the speed value line again when AUTO unchecked
					try { if (relSpeedValueLine != null) { relSpeedValueLine.setVisible(true); relSpeedValueLine.getParent().revalidate(); relSpeedValueLine.getParent().repaint(); } } catch (Throwable ignored) {}
				}
			}
		});
		
		return panel;
	}

	private JPanel buildValuesPanel() {
		// Use ValuesPanelBuilder to create UI components
		final com.torrelin.griplink.impl.toolbar.ui.ValuesPanelBuilder.ValuesPanelComponents components =
				com.torrelin.griplink.impl.toolbar.ui.ValuesPanelBuilder.build(UI_FONT);

		// Store table reference for compatibility
		this.valuesTable = components.valuesTable;
		this.valuesTableModel = components.tableModel;

		// Create controller to manage values table
		this.valuesController = new com.torrelin.griplink.impl.toolbar.values.ValuesController(valuesTableModel);

		// Show initial placeholder
		valuesController.showPlaceholder();

		return components.panel;
	}

	private JPanel buildBottomPanel() {
		com.torrelin.griplink.impl.toolbar.ui.BottomPanelBuilder.BottomPanelComponents c =
				com.torrelin.griplink.impl.toolbar.ui.BottomPanelBuilder.build(UI_FONT);
		this.statusLabel = c.statusLabel;
		this.valueSummaryLabel = c.valueSummaryLabel;
		this.conditionLabel = c.conditionLabel;
		this.conditionDotLabel = c.conditionDotLabel;
		return c.panel;
	}
	
	/**
	 * Clear all device-specific cache data when device changes.
	 */
	private void clearDeviceCache() {
		// Warn if we're clearing an already-null cache (unexpected state)
		if (lastIdentity == null && lastCaps == null && lastProfileLimits == null) {
			// lastCaps is always assigned a CapabilityCache, so the warning depends only on
			// identity and limits being null.
			GriplinkLog.warn("[Cache] Clearing already-empty cache (redundant call)");
		}

		GriplinkLog.debug("Clearing device cache: identity, caps, limits, telemetry, presets");
		dbg("[Toolbar] Clearing device cache");
		// Clear all device-specific cached data
		lastIdentity = null;
		// An empty CapabilityCache, not null, so readers of lastCaps need no null check.
		lastCaps = CapabilityCache.from(null);
		lastKnownCommands = null;
		lastProfileLimits = null;
		lastFirstDescr = null;
		lastFirstUnit = null;
		lastFirstValue = null;
		lastConditionValid = false;
		lastConditionPct = null;

		// Reset transport state
		lastHttpCode = 0;
		lastDsString = null;

		// Reset tracking for limits application
		limitsAppliedForDeviceKey = null;

		// Clear preset UI components to initial UX
		// (schema will be reloaded when new device is selected)
		currentSchema = null;
		presetsLoading = false;

		// Clear preset UI using controller (show disconnected state)
		if (presetController != null) {
			try {
				dbg("[Toolbar] Calling presetController.onUnplugged() to clear preset UI");
				presetController.onUnplugged();
			} catch (Throwable t) {
				GriplinkLog.warn("ERROR in presetController.onUnplugged(): " + t.getMessage());
				dbg("[Toolbar] ERROR in presetController.onUnplugged(): " + t.getMessage());
			}
		}

		// Clear values cache and reset VALUES tab to placeholder
		if (lastValuesItems != null) {
			// The list is cleared in place when it exists, so lastValuesItems is never null
			// afterwards.
			lastValuesItems.clear();
		} else {
			lastValuesItems = new ArrayList<DeviceV2.ValueItemV2>();
		}
		if (valuesController != null) {
			try {
				valuesController.showPlaceholder();
			} catch (Throwable ignored) {
				GriplinkLog.debug("Error in valuesController.showPlaceholder(): " + ignored.getMessage());
			}
		}
	}
	
	/**
	 * Clear preset values cache for a specific device.
	 * This forces a fresh load when the same device is reconnected.
	 *
	 * @param deviceId the device ID to clear cache for
	 */
	private void clearPresetCacheForDevice(int deviceId) {
		if (presetValuesCache == null) {
			dbg("[Toolbar] Preset cache is null, nothing to clear");
			return;
		}

		// The prefix includes the underscore. Clearing device 1 removes keys like "1_0" and "1_7"
		// but not "12_0".
		String prefix = deviceId + "_";
		// Entries are removed through the iterator, which avoids a ConcurrentModificationException
		// on the backing HashMap.
		java.util.Iterator it = presetValuesCache.keySet().iterator();
		int clearedCount = 0;

		while (it.hasNext()) {
			Object keyObj = it.next();
			if (keyObj instanceof String) {
				String key = (String) keyObj;
				if (key.startsWith(prefix)) {
					it.remove();
					clearedCount++;
					dbg("[Toolbar] Cleared cached preset: " + key);
				}
			}
		}

		if (clearedCount > 0) {
			dbg("[Toolbar] Cleared " + clearedCount + " cached presets for device " + deviceId);
		} else {
			dbg("[Toolbar] No cached presets found for device " + deviceId);
		}
	}
	
	/**
	 * Handle device selection/change (from combo selection or programmatic).
	 *
	 * @param device the newly selected (or switched to) device
	 */
	private void handleDeviceSelected(DeviceV2 device, boolean identityChanged) {
		GriplinkLog.debug("handleDeviceSelected: device=" + (device != null ? "ID=" + device.getId() : "NULL") + ", identityChanged=" + identityChanged);
		
		// Determine if this is the same device type previously shown
		String newTypeKey = device != null ? device.getDeviceTypeKey() : null;
		String currTypeKey = selectedDevice != null ? selectedDevice.getDeviceTypeKey() : null;
		// Counts as a type change when either key is null. Selecting nothing, or selecting from
		// nothing, always drops the cached limits.
		boolean deviceTypeChanging = (newTypeKey == null) || (currTypeKey == null) || !newTypeKey.equals(currTypeKey);

		// If device (type) changes, clear old limits so we don't show stale ones
		if (deviceTypeChanging) {
			lastProfileLimits = null;
			// Clearing the applied key forces refreshLimitsFromDevice below to reconfigure the
			// sliders for the new type.
			limitsAppliedForDeviceKey = null;
		}

		// Update selected device first
		this.selectedDevice = device;

		// Check if we have recent device data (used for telemetry reset decision)
		long elapsedNanos = System.nanoTime() - lastDeviceUpdateNanos;
		// Freshness window of DATA_FRESHNESS_THRESHOLD_MS (3 s) in ns. lastDeviceUpdateNanos of 0
		// means no device data yet, or data invalidated by an empty list or an error, so it always
		// counts as stale.
		long thresholdNanos = UiConfig.DATA_FRESHNESS_THRESHOLD_MS * 1_000_000L;
		boolean dataIsFresh = (lastDeviceUpdateNanos > 0 && elapsedNanos < thresholdNanos);

		// With stale data the transport state is reset, so the reducer shows a not-yet-connected
		// state instead of the previous device's status. With fresh data it is seeded from the new
		// device's own state string.
		if (!dataIsFresh) {
			lastHttpCode = 0;
			lastDsString = null;
			dbg("[Toolbar] Device data is stale (age: " + (elapsedNanos/1_000_000) + "ms), showing connecting state");
		} else {
			try {
				String ds = (selectedDevice != null && selectedDevice.getDevice() != null) ? selectedDevice.getDevice().state : null;
				if (ds != null && ds.trim().length() > 0) {
					lastHttpCode = 200;
					lastDsString = ds;
				}
			} catch (Throwable ignored) {}
		}
		
		// Load fresh limits from new device FIRST, before anything else
		refreshLimitsFromDevice();
		
		// Reset VALUES view immediately; new data will arrive via callbacks
		try {
			if (valuesController != null) {
				valuesController.showPlaceholder();
				// Emptying the remembered items makes the next valuesEqual check see a change, so
				// the first data for this device always repaints the table.
				lastValuesItems.clear();
			}
		} catch (Throwable ignored) {}
		
		// Only reload presets if device identity actually changed (prevents reload on every poll cycle)
		if (identityChanged && selectedDevice != null && presenter != null) {
			try {
				// Check if device supports grip before attempting preset operations
				CapabilityCache caps = CapabilityCache.from(selectedDevice.getCommands());
				// Devices without the grip command get the preset UI put into its unplugged state
				// instead of a schema request.
				if (!caps.canGrip) {
					GriplinkLog.debug("[PRESET] handleDeviceSelected: Device does NOT support grip - skipping preset loading");
					// Device doesn't support grip - ensure presets are disabled
					presetsLoading = false;
					if (presetController != null) {
						presetController.onUnplugged();
					}
				} else {
					// Device supports grip, safe to load presets
					GriplinkLog.debug("[PRESET] handleDeviceSelected: identityChanged=true, device supports grip, requesting preset schema...");
					GriplinkLog.debug("[PRESET] Device ID: " + selectedDevice.getId());
					presetsLoading = true;
					if (presetController != null) {
						presetController.onWillLoadSchema();
					}
					presenter.requestPresetSchemaAsync(selectedDevice.getId());
					GriplinkLog.debug("[PRESET] Schema request sent!");
				}
			} catch (Throwable t) {
				// Clears the loading flag on failure. Otherwise the popup listener would refuse
				// every later load attempt.
				presetsLoading = false;
				GriplinkLog.debug("[TOOLBAR][PRESET] Error requesting preset schema: " + t.getMessage());
				t.printStackTrace();
			}
		} else {
			GriplinkLog.debug("[PRESET] handleDeviceSelected: NOT requesting schema (identityChanged=" + identityChanged + ", selectedDevice=" + (selectedDevice != null) + ", presenter=" + (presenter != null) + ")");
		}
		
		GriplinkLog.debug("[DEVICE] Calling scheduleRender()...");
		// Update UI via snapshot model
		scheduleRender();
	}
	
	/**
	 * Apply limits from the selected device's profile to the grip/release sliders and labels.
	 * Limits are applied once per device type; skipped while no device or profile is available.
	 */
	private void refreshLimitsFromDevice() {
		try {
			boolean deviceAbsent = (selectedDevice == null);
			boolean profileNotReady = (!deviceAbsent && !selectedDevice.hasProfile());
			String devTypeKey = (!deviceAbsent ? selectedDevice.getDeviceTypeKey() : null);
			// True only when a profile exists and limits were already applied for this exact
			// device type key. This keeps the sliders from being reset to new ranges on every
			// poll.
			boolean limitsAlreadySet = (!deviceAbsent && !profileNotReady && devTypeKey != null && devTypeKey.equals(limitsAppliedForDeviceKey));
			
			// Skip if no device selected or device has no profile
			// If we already applied limits for this device type, skip re-applying on this poll
			if (deviceAbsent) {
				return;
			}
			
			if (profileNotReady) {
				return;  // Profile not yet available; will retry on next poll
			}

			if (limitsAlreadySet) {
				return; // limits already set for this device type
			}
			
			// Get profile and limits from device
			if (selectedDevice != null) {
				lastProfileLimits = selectedDevice.getProfileLimits();

				if (lastProfileLimits != null) {
					ParameterRangeV2 gripPos = lastProfileLimits.getGripPosition();
					ParameterRangeV2 gripForce = lastProfileLimits.getGripForce();
					ParameterRangeV2 gripSpeed = lastProfileLimits.getGripSpeed();
					ParameterRangeV2 releasePos = lastProfileLimits.getReleasePosition();
					ParameterRangeV2 releaseSpeed = lastProfileLimits.getReleaseSpeed();
					GriplinkLog.debug("Applied ranges for device " + selectedDevice.getId() +
						": pos[" + gripPos.getMin() + "-" + gripPos.getMax() + "mm], " +
						"force[" + gripForce.getMin() + "-" + gripForce.getMax() + "N]");
					
					// Update sliders with new ranges
					configureSliderWithRange(gripPositionSlider, gripPos, 1);
					configureSliderWithRange(gripForceSlider, gripForce, 1);
					configureSliderWithRange(gripSpeedSlider, gripSpeed, 1);
					configureSliderWithRange(relPositionSlider, releasePos, 1);
					configureSliderWithRange(relSpeedSlider, releaseSpeed, 1);
					
					// Update labels to show current values after range change
					try {
						if (gripPositionSlider != null && gripPositionLabel != null) {
							double v = scaleSliderToSteppedRange(gripPositionSlider, gripPos.getMin(), gripPos.getMax(), gripPos.getStep());
							gripPositionLabel.setText(String.format(java.util.Locale.US, "%.2f", v));
						}
						if (gripForceSlider != null && gripForceLabel != null) {
							double v = scaleSliderToSteppedRange(gripForceSlider, gripForce.getMin(), gripForce.getMax(), gripForce.getStep());
							gripForceLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
						}
						// The speed labels are refreshed only when AUTO is unchecked. With AUTO on
						// they must stay empty.
						if (gripSpeedSlider != null && gripSpeedLabel != null && gripAutoCheckbox != null && !gripAutoCheckbox.isSelected()) {
							double v = scaleSliderToSteppedRange(gripSpeedSlider, gripSpeed.getMin(), gripSpeed.getMax(), gripSpeed.getStep());
							gripSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
						}
						if (relPositionSlider != null && relPositionLabel != null) {
							double v = scaleSliderToSteppedRange(relPositionSlider, releasePos.getMin(), releasePos.getMax(), releasePos.getStep());
							relPositionLabel.setText(String.format(java.util.Locale.US, "%.2f", v));
						}
						if (relSpeedSlider != null && relSpeedLabel != null && relAutoCheckbox != null && !relAutoCheckbox.isSelected()) {
							double v = scaleSliderToSteppedRange(relSpeedSlider, releaseSpeed.getMin(), releaseSpeed.getMax(), releaseSpeed.getStep());
							relSpeedLabel.setText(String.format(java.util.Locale.US, "%.0f", v));
						}
						if (parametersPanel != null) {
							parametersPanel.revalidate();
							parametersPanel.repaint();
						}
					} catch (Throwable t) {
						GriplinkLog.warn("Error updating labels: " + t.getMessage());
					}
				}
			} else {
				// No device: reset limits to null; keep current sliders and labels
				lastProfileLimits = null;
			}
			// Remember the device type so limits are applied only once
			if (selectedDevice != null && selectedDevice.hasProfile()) {
				// The key is recorded only when a profile exists. A device whose profile arrives
				// later is retried on the next poll instead of being marked done.
				limitsAppliedForDeviceKey = selectedDevice.getDeviceTypeKey();
			}
			
		} catch (Throwable t) {
			GriplinkLog.error("ERROR in refreshLimitsFromDevice: " + t.getMessage());
			t.printStackTrace();
		}
	}
	
	/**
	 * No-op; presets are loaded through the schema request path.
	 */
	private void loadPresetsForDevice(DeviceV2 device) {
	}
	
	/**
	 * No-op; the bottom line is updated from the snapshot in render().
	 */
	private void updateBottomFromDevice(DeviceV2 device) {
	}
	
	/**
	 * Update VALUES tab with values of the selected device from the device list.
	 * Only updates if data has actually changed to reduce UI flicker.
	 *
	 * Delegates to ValuesController for actual table update.
	 */
	private void updateValuesFromDevicesList(Object[] devices) {
		try {
			if (valuesController == null) return;
			
			// Find the selected device in the devices list
			DeviceV2 selectedDev = null;
			if (selectedDevice != null && devices != null) {
				for (Object obj : devices) {
					if (obj instanceof DeviceV2) {
						DeviceV2 dev = (DeviceV2) obj;
						// safeEquals compares ids by value; == on two boxed ids would compare
						// references.
						if (safeEquals(dev.getId(), selectedDevice.getId())) {
							selectedDev = dev;
							break;
						}
					}
				}
			}
			
			List<DeviceV2.ValueItemV2> currentValues = extractValues(selectedDev);
			
			// Check if values have actually changed (spare the table if no changes)
			if (valuesEqual(currentValues, lastValuesItems)) return;  // No change, skip table update
			
			// Data changed - delegate display to controller
			if (currentValues != null && !currentValues.isEmpty()) {
				valuesController.updateValues(currentValues);
			} else {
				valuesController.showPlaceholder();
			}

			// Remember current items for future change detection
			lastValuesItems = copyValues(currentValues);
			if (lastValuesItems == null) lastValuesItems = new ArrayList<DeviceV2.ValueItemV2>();
		} catch (Throwable t) {
			// Catch all throwables to prevent crashes
			GriplinkLog.error("[VALUES] Exception in updateValuesFromDevicesList: " + t.getMessage());
			t.printStackTrace();
			dbg("[VALUES][ERROR] Failed to update VALUES tab: " + t.getMessage());
			// Don't rethrow - let polling/presenter continue running
		}
	}
	
	/**
	 * Extract values from device and return as list (or null if unavailable).
	 */
	private List<DeviceV2.ValueItemV2> extractValues(DeviceV2 device) {
		// Returns the device's own list, not a copy, or null when any level is missing.
		if (device == null) return null;
		if (device.device == null) return null;
		if (device.device.values == null) return null;
		return device.device.values.items;
	}
	
	/**
	 * Safe equality helper for possibly-null objects.
	 */
	private static boolean safeEquals(Object a, Object b) {
		// Uses equals, so Number values of different types are unequal: Integer 1 and Double 1.0
		// count as a change.
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * Check if two value lists are equal (for change detection).
	 */
	private boolean valuesEqual(List<DeviceV2.ValueItemV2> list1, List<DeviceV2.ValueItemV2> list2) {
		// The same list, or both null, counts as equal. Null against an empty list counts as
		// different, so a switch between them still updates the table.
		if (list1 == list2) return true;
		if (list1 == null || list2 == null) return false;
		if (list1.size() != list2.size()) return false;
		
		// The comparison is order-sensitive. The same items in a different order count as a
		// change.
		for (int i = 0; i < list1.size(); i++) {
			DeviceV2.ValueItemV2 v1 = list1.get(i);
			DeviceV2.ValueItemV2 v2 = list2.get(i);
			// Compare descr (tag)
			String d1 = (v1 != null) ? v1.descr : null;
			String d2 = (v2 != null) ? v2.descr : null;
			if (!safeEquals(d1, d2)) {
				return false;
			}
			// Compare unit
			String u1 = (v1 != null) ? v1.unit : null;
			String u2 = (v2 != null) ? v2.unit : null;
			if (!safeEquals(u1, u2)) {
				return false;
			}
			// Compare value
			Number val1 = (v1 != null) ? v1.value : null;
			Number val2 = (v2 != null) ? v2.value : null;
			if (!safeEquals(val1, val2)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copy values list for preservation across snapshots.
	 */
	private List<DeviceV2.ValueItemV2> copyValues(List<DeviceV2.ValueItemV2> original) {
		// Copies the list only. The items are the same objects, so later change detection compares
		// against those shared items.
		if (original == null) return null;
		List<DeviceV2.ValueItemV2> copy = new ArrayList<DeviceV2.ValueItemV2>(original.size());
		for (DeviceV2.ValueItemV2 item : original) {
			copy.add(item); // shallow copy
		}
		return copy;
	}
	
	/**
	 * Handle preset combo selection from event listener.
	 */
	private void onPresetSelected() {
		Object selected = presetCombo.getSelectedItem();
		
		if (selected == null) {
			// Clear display if nothing selected
			if (presetListModel != null) presetListModel.clear();
			return;
		}
		
		int presetIndex = -1;
		
		// Handle PresetInfo, ComboItem (from controller) and Number
		if (selected instanceof PresetInfo) {
			presetIndex = ((PresetInfo) selected).index;
			dbg("[Toolbar][DEBUG] Preset selected (PresetInfo): " + ((PresetInfo) selected).label);
		} else if (selected instanceof PresetLifecycleController.ComboItem) {
			presetIndex = ((PresetLifecycleController.ComboItem) selected).index;
			dbg("[Toolbar][DEBUG] Preset selected (ComboItem): " + presetIndex);
		} else if (selected instanceof Number) {
			presetIndex = ((Number) selected).intValue();
			dbg("[Toolbar][DEBUG] Preset selected (Number): " + presetIndex);
		} else {
			// Clear display if not a recognized type
			if (presetListModel != null) presetListModel.clear();
			return;
		}
		
		// Request preset values asynchronously (don't block EDT)
		int deviceId = selectedDevice != null ? selectedDevice.getId().intValue() : -1;
		final int reqIndex = presetIndex;

		// Debounce: cancel pending timer if user clicks another preset
		if (presetDebounceTimer != null && presetDebounceTimer.isRunning()) {
			presetDebounceTimer.stop();
		}

		// Debounce: 150ms delay before requesting preset values (cancelled if user clicks another preset)
		presetDebounceTimer = new javax.swing.Timer(UiConfig.PRESET_DEBOUNCE_MS, new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				final int mySeq = ++presetLoadSeq;

				// Use controller to handle UI updates
				if (presetController != null) presetController.onPresetSelectedStartLoading();

				if (presenter != null && deviceId >= 0) {
					presenter.requestPresetValuesAsync(deviceId, reqIndex);
				}

				((javax.swing.Timer) e.getSource()).stop();
			}
		});
		// One-shot timer. The stop inside the listener is a second guard against repeats.
		presetDebounceTimer.setRepeats(false);
		presetDebounceTimer.start();
	}
	
	/**
	 * Display preset values in the presetList JList.
	 * Populates presetListModel with one PresetLine per visible preset parameter.
	 */
	private void displayPresetData(PresetValuesV2 presetValues) {
		// Clear all old data before updating
		if (presetListModel != null) presetListModel.clear();
		// Both models are cleared before the checks, so null input or a missing schema leaves an
		// empty display rather than the previous preset.
		if (presetTableModel != null) presetTableModel.setRowCount(0);
		
		if (presetValues == null) {
			dbg("[Toolbar][PRESET] displayPresetData: presetValues is null");
			return;
		}
		
		if (currentSchema == null) {
			GriplinkLog.debug("[TOOLBAR][PRESET] currentSchema is null, cannot display preset");
			return;
		}

		try {
			// Get values array from presetValues and parameters from schema
			double[] values = presetValues.getValues();
			List<PresetSchemaV2.Parameter> parameters = currentSchema.getParameters();

			if (values == null || values.length == 0) {
				dbg("[Toolbar][PRESET] displayPresetData: values array is null or empty");
				return;
			}
			
			if (parameters == null || parameters.isEmpty()) {
				GriplinkLog.debug("[TOOLBAR][PRESET] parameters list is null or empty");
				return;
			}

			// Verify arrays are aligned
			if (values.length != parameters.size()) {
				GriplinkLog.debug("[TOOLBAR][PRESET] Array size mismatch - values.length=" + values.length + ", parameters.size()=" + parameters.size());
			}

			// Display only VISIBLE parameters - hidden slots are not shown
			// Iterate over all parameters to find visible slots
			for (int slotIndex = 0; slotIndex < parameters.size(); slotIndex++) {
				PresetSchemaV2.Parameter param = parameters.get(slotIndex);
				if (param.isVisible()) {
					// Get the corresponding value from the values array
					if (slotIndex >= values.length) {
						GriplinkLog.debug("[TOOLBAR][PRESET] No value at slot " + slotIndex + " (id=" + param.getId() + ", descr='" + param.getDescr() + "')");
						continue;
					}
					
					double rawValue = values[slotIndex];
					String displayValue = com.torrelin.griplink.impl.toolbar.service.PresetValueResolver.resolve(param, rawValue, slotIndex);
					String caption = param.getDescr();
					if (caption == null || caption.trim().isEmpty()) {
						// Fallback caption uses the slot number, for example "Param 3" for the
						// fourth slot.
						caption = "Param " + slotIndex;
					}

					if (presetListModel != null) {
						presetListModel.addElement(new PresetLine(caption, displayValue));
					}
				}
			}
		} catch (Exception e) {
			GriplinkLog.error("[Toolbar] Error displaying preset: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * ViewAdapter - implements ToolbarPresenterCallback callbacks
	 * Handles data updates from presenter and formats them for the panel UI
	 */
	private class ViewAdapter implements ToolbarPresenterCallback {
		
		@Override
		public void onDevicesUpdated(Object[] devices) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Guard: only record timestamp if we actually have valid devices
					boolean hasValidDevices = (devices != null && devices.length > 0);
					
					// If we have devices, update timestamp
					if (lastHttpCode == 200 && hasValidDevices) {
						lastDeviceUpdateNanos = System.nanoTime();
						dbg("[Toolbar] Device data updated, timestamp: " + lastDeviceUpdateNanos);
					} else {
						// If we got NO devices, invalidate timestamp so NOT_CONNECTED is used immediately
						lastDeviceUpdateNanos = 0L;
						dbg("[Toolbar] No valid devices, invalidating timestamp");
					}
					
					// Convert Object[] to DeviceV2[]
					DeviceV2[] devArray = null;
					if (devices != null && devices.length > 0) {
						java.util.List devList = new java.util.ArrayList();
						for (int i = 0; i < devices.length; i++) {
							if (devices[i] instanceof DeviceV2) {
								devList.add(devices[i]);
							}
						}
						// Entries that are not DeviceV2 are dropped. devArray stays null, not an
						// empty array, when no devices were passed.
						devArray = (DeviceV2[]) devList.toArray(new DeviceV2[0]);
					}
					
					// Update device combo with device list and healthy state
					boolean transportHealthy = lastHttpCode == 200;
					GriplinkLog.debug("[DEVICES-UPDATE] Updating " + (devArray != null ? devArray.length : 0) + " devices, healthy=" + transportHealthy);
					deviceComboController.updateDevices(devArray, transportHealthy);
					// The combo controller decides the selection, which may differ from the
					// previous selectedDevice after the list changed. The field is re-read from it
					// here.
					selectedDevice = deviceComboController.getSelectedDevice();
					
					// Refresh limits from newly selected device
					// This ensures sliders update when device becomes available asynchronously
					refreshLimitsFromDevice();
					
					// Update transport state from device status
					if (selectedDevice != null) {
						try {
							String ds = (selectedDevice.getDevice() != null) ? selectedDevice.getDevice().state : null;
							lastHttpCode = 200;
							// A blank state string keeps the previous one, so one empty field does
							// not flip the displayed state.
							lastDsString = (ds != null && ds.trim().length() > 0) ? ds : lastDsString;
						} catch (Throwable ignored) {}
					} else {
						// Clearing transport on no/changed selection
						lastHttpCode = 0;
						lastDsString = null;
					}
					
					// Update VALUES table from the device list
					updateValuesFromDevicesList(devices);
					
					scheduleRender();
				}
			});
		}
		
		@Override
		public void onDeviceTelemetry(int deviceId, String status, double force, double speed, double position, double condition, DeviceV2 device) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Only telemetry for the selected device updates state text, values and
					// condition. The transport mark below applies to every device.
					if (selectedDevice != null && selectedDevice.getId().intValue() == deviceId) {
						// Update transport state from device status
						try {
							if (status != null && status.trim().length() > 0) {
								lastDsString = status;
							}
						} catch (Throwable ignored) {}

						// Update VALUES list quickly on EDT
						if (valuesController != null && device != null) {
							try {
								List<DeviceV2.ValueItemV2> items = extractValues(device);
								if (items != null && !items.isEmpty()) {
									if (!valuesEqual(items, lastValuesItems)) {
										valuesController.updateValues(items);
										lastValuesItems = copyValues(items);
										if (lastValuesItems == null) lastValuesItems = new ArrayList<DeviceV2.ValueItemV2>();
									}
									DeviceV2.ValueItemV2 firstItem = items.get(0);
									// The first value item drives the bottom line, with "Value"
									// and an empty unit when the device leaves them out.
									lastFirstDescr = firstItem.descr != null ? firstItem.descr : "Value";
									lastFirstUnit = firstItem.unit != null ? firstItem.unit : "";
									lastFirstValue = firstItem.value != null ? Double.valueOf(firstItem.value.doubleValue()) : null;
								} else {
									lastFirstDescr = null;
									lastFirstUnit = null;
									lastFirstValue = null;
								}
							} catch (Throwable ignored) {}
						}

						// Determine condition validity and store value for snapshot
						// A negative condition means not available
						if (condition < 0) {
							lastConditionValid = false;
							lastConditionPct = null;
						} else {
							lastConditionValid = true;
							lastConditionPct = condition;
						}
					}

					// ===== UPDATE TRANSPORT STATE =====
					// We have data from the poller - mark transport as good
					lastHttpCode = 200;
					scheduleRender();
				}
			});
		}

		/**
		 * Called after each poll cycle; refreshes the device combo if it is stuck on a placeholder.
		 */
		@Override
		public void onPollCompleted(Object[] devices) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Check if combo needs refresh (e.g., stuck on placeholder)
					// Pass current transport state (false if transport is down)
					boolean transportHealthy = lastHttpCode == 200;
					// Only a combo stuck on its placeholder with a non-empty device list triggers
					// a re-run of onDevicesUpdated. Otherwise only a render is scheduled.
					if (deviceComboController.needsRefresh(transportHealthy)) {
						dbg("[Toolbar][POLL] Transport recovered but combo has placeholder - forcing refresh");
						// Only refresh if we have actual devices
						if (devices != null && devices.length > 0) {
							onDevicesUpdated(devices);  // Refresh with current devices
						}
					}
					
					scheduleRender();  // Update transport-dependent UI state
				}
			});
		}
		
		@Override
		public void onError(String errorMsg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GriplinkLog.debug("[TOOLBAR] Polling error (expected when device disconnected): " + errorMsg);
					
					// Check if error is preset-related - this should not trigger UI disconnection
					// Preset errors should be ignored as device should still work without presets
					boolean isPresetError = errorMsg != null && (
						errorMsg.contains("Preset") ||
						errorMsg.contains("Unsupported feature") ||
						errorMsg.contains("preset")
					);
					
					if (isPresetError) {
						GriplinkLog.debug("[TOOLBAR] Preset error ignored - device may not support presets");
						presetsLoading = false;
						return;
					}
					
					// Expected loss of connection when cable is removed
					// Reset transport state to indicate device is unreachable
					lastHttpCode = 0;
					lastDeviceUpdateNanos = 0L;
					lastDsString = null;
					
					// Clear device selection and refresh combo to show placeholder
					selectedDevice = null;
					// Delegate to controller to handle error display
					deviceComboController.handleTransportError();
					
					// ===== CLEAR PRESET UI =====
					// Reset presets loading flag to prevent stuck state
					presetsLoading = false;
					// Use controller to show error state
					try {
						if (presetController != null) {
							presetController.onTransportError();
						}
					} catch (Throwable ignored) {}
					
					// ===== Update button states =====
					// Push immediate disabled state so buttons don't linger during error,
					// then schedule a regular render for coalesced updates.
					try {
						if (uiUpdater != null) {
							// selectedDevice was cleared just above. The capabilities therefore
							// come from lastKnownCommands, or are empty when none are known.
							CapabilityCache capsNow = (lastKnownCommands != null)
								? CapabilityCache.from(lastKnownCommands)
								: (selectedDevice != null ? CapabilityCache.from(selectedDevice.getCommands()) : CapabilityCache.from(null));
							int idx = (tabbedPane != null) ? tabbedPane.getSelectedIndex() : 0;
							// The direct update disables buttons at once. The scheduled render
							// then applies the full snapshot.
							uiUpdater.updateFromTransportError(errorMsg, capsNow, idx);
						}
					} catch (Throwable ignored) {
						// Avoid any UI update crashes
					}

					// Keep snapshot-driven full update as a secondary pass
					scheduleRender();
				}
			});
		}
		
		@Override
		public void forceSelectFirstDevice(Object[] devices) {
			// No-op
		}
		
		/**
		 * Called when preset schema is successfully loaded.
		 * Stores schema, updates the preset UI and requests values for every preset slot.
		 */
		@Override
		public void onPresetSchemaLoaded(int deviceId, PresetSchemaV2 schema) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Ignore schemas from previous devices
					// Only accept schema if deviceId matches current selected device
					if (selectedDevice == null || selectedDevice.getId().intValue() != deviceId) {
						GriplinkLog.debug("[PRESET-DEBUG] Ignoring schema for deviceId=" + deviceId + " (device mismatch)");
						return;
					}

					currentSchema = schema;
					int presetCount = 0;
					if (selectedDevice != null && selectedDevice.getDevice() != null) {
						DeviceV2.GripperDeviceV2 device = selectedDevice.getDevice();
						if (device.presets != null) {
							presetCount = device.presets.intValue();
						}
					}
					
					GriplinkLog.debug("[PRESET] Schema loaded for device " + deviceId + ": " + presetCount + " preset slots");
					
					// Use controller to handle UI updates
					if (presetController != null) presetController.onSchemaLoaded(presetCount);
					
					// Request all preset values at once without waiting
					// Each will be handled asynchronously via callbacks
					if (presetCount > 0 && presenter != null && selectedDevice != null && 
					    selectedDevice.getId().intValue() == deviceId) {
						GriplinkLog.debug("[PRESET] Requesting values for " + presetCount + " presets");
						// Requests values for slots 0 to presetCount-1 in one burst. Each reply
						// arrives separately through onPresetValuesLoaded.
						for (int i = 0; i < presetCount; i++) {
							presenter.requestPresetValuesAsync(deviceId, i);
						}
					}
					
					// Mark schema as loaded (VALUES requests will complete asynchronously)
					presetsLoading = false;
					GriplinkLog.debug("========================================");
				}
			});
		}
		
		/**
		 * Called when preset values are successfully loaded for a specific preset.
		 */
		@Override
		public void onPresetValuesLoaded(int deviceId, PresetValuesV2 presetValues) {
			GriplinkLog.debug("onPresetValuesLoaded: deviceId=" + deviceId + ", preset=" + (presetValues != null ? presetValues.getId() : "NULL"));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (presetValues == null) return;
					
					// Race condition protection: ignore preset responses when device changes
					// If we receive a response for a device that is no longer selected, ignore it
					if (selectedDevice == null || selectedDevice.getId().intValue() != deviceId) {
						GriplinkLog.debug("IGNORING preset values - device changed (was " + deviceId + ", now " + (selectedDevice != null ? selectedDevice.getId() : "NULL") + ")");
						dbg("[Toolbar][PRESET] IGNORING preset values - device changed (was " + deviceId + ", now " + (selectedDevice != null ? selectedDevice.getId() : "NULL") + ")");
						return;
					}
					
					dbg("[Toolbar][PRESET] Preset values loaded for device " + deviceId + ": preset " + presetValues.getId());
					
					// Cache by device-preset key
					String cacheKey = deviceId + "_" + presetValues.getId();
					presetValuesCache.put(cacheKey, presetValues);
					
					// Use controller to handle UI updates
					if (presetController != null) presetController.onPresetValuesLoaded(presetValues);
					
					// Set presetsLoading = false immediately after controller completes
					presetsLoading = false;
					
					// Force immediate repaint of preset list to ensure values are visible
					if (presetList != null) {
						presetList.revalidate();
						presetList.repaint();
					}
				}
			});
		}
	}

	private void scheduleRender() {
		// Coalesces bursts of scheduleRender calls into one queued render: while a render is
		// pending, further calls return at once. The snapshot is built when the queued runnable
		// runs, so it reflects the latest cached state rather than the state at the first call.
		if (renderPending) return;
		renderPending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					render(buildSnapshot());
				} finally {
					// Cleared in finally so that an exception in buildSnapshot or render cannot
					// leave the flag set and block every later render.
					renderPending = false;
				}
			}
		});
	}

	private UISnapshot buildSnapshot() {
		UISnapshot snap = new UISnapshot();
		try {
			if (UiConfig.DEBUG_UI) {
				GriplinkLog.debug("[REDUCE] http=" + lastHttpCode + " ds='" + lastDsString + "'");
			}
		} catch (Throwable ignored) {}
		snap.state = stateHandler.reduce(lastHttpCode, lastDsString);

		// Update capabilities (cleared when the device is not reachable)
		CapabilityCache capsNow;
		try {
			// Capabilities follow the reduced state. An unreachable device (DS_INVALID or
			// DS_NOT_CONNECTED) drops both the capabilities and lastKnownCommands. A 200 with a
			// selected device refreshes them. Any other case falls back to the last known
			// commands, so command buttons stay stable across a transient gap.
			boolean deviceIsReachable = (snap.state != EffectiveState.DS_INVALID && snap.state != EffectiveState.DS_NOT_CONNECTED);
			if (!deviceIsReachable) {
				capsNow = CapabilityCache.from(null); // clear caps
				lastKnownCommands = null;
			} else if (lastHttpCode == 200 && selectedDevice != null) {
				List<String> cmds = selectedDevice.getCommands();
				lastKnownCommands = cmds;
				capsNow = CapabilityCache.from(cmds);
			} else {
				capsNow = (lastKnownCommands != null) ? CapabilityCache.from(lastKnownCommands) : CapabilityCache.from(null);
			}
		} catch (Throwable t) {
			capsNow = CapabilityCache.from(null);
		}
		lastCaps = capsNow;
		snap.caps = capsNow;

		// Identity is cached separately; avoid clearing on transient DS_NOT_CONNECTED
		snap.id = lastIdentity;

		// Refresh limits adapter from the selected device
		try {
			// Re-read on every render. The slider change listeners read lastProfileLimits, so
			// their labels follow whatever profile the selected device currently reports.
			lastProfileLimits = (selectedDevice != null) ? selectedDevice.getProfileLimits() : null;
		} catch (Throwable ignored) {}

		// Build bottom (centralize gating; UIUpdater formats and writes)
		snap.bottom = buildBottomLine(snap.state, lastFirstDescr, lastFirstUnit, lastFirstValue, lastConditionValid, lastConditionPct);

		return snap;
	}

	private BottomLineModel buildBottomLine(EffectiveState st, String firstDescr, String firstUnit, Double firstValue,
	                                        boolean condValid, Double condPct) {
		BottomLineModel b = new BottomLineModel();
		// Friendly state label mapping
		b.stateLabel = stateToLabel(st);

		// Centralized gating: only show detailed values when device is reachable
		boolean showValue = st != EffectiveState.DS_INVALID && st != EffectiveState.DS_NOT_CONNECTED;
		// Condition follows the same reachability gate as the value, so an unreachable device
		// shows neither.
		boolean showCond = showValue;

		if (showValue) {
			if (firstDescr != null) {
				b.firstDescr = firstDescr;
				b.firstUnit = firstUnit;
				b.firstValue = firstValue;
			}
		}
		if (showCond) {
			b.conditionValid = condValid;
			// A percentage is passed only with a valid condition. Otherwise it is null even if an
			// old value is cached.
			b.conditionPct = b.conditionValid ? condPct : null;
		} else {
			b.conditionValid = false;
			b.conditionPct = null;
		}
		return b;
	}

	private static String stateToLabel(EffectiveState st) {
		if (st == null) return "";
		String s = st.name();
		// Turns the enum name into a label, for example DS_NOT_CONNECTED becomes "NOT CONNECTED".
		if (s.startsWith("DS_")) s = s.substring(3);
		return s.replace('_', ' ');
	}

	private void render(UISnapshot snap) {
		// Nothing is drawn until buildUI has created the UIUpdater. Renders scheduled earlier are
		// dropped, and the next callback draws the current state.
		if (uiUpdater == null || snap == null) return;
		lastSnap = snap;
		int selectedTabIndex = (tabbedPane != null) ? tabbedPane.getSelectedIndex() : 0;
		uiUpdater.updateFromHttpResult(lastHttpCode, lastDsString, snap.caps, selectedTabIndex, snap.bottom);
	}

	/**
	 * Holds preset information for combo box display and selection.
	 */
	private static class PresetInfo {
		int index;
		String label;
		PresetValuesV2 presetValues;
		String tag;  // Cached tag from presetValues for display
		
		/**
		 * The tag falls back to the label when the values or their tag are missing. toString then
		 * shows, for example, "2: Soft" for index 2 with tag "Soft".
		 */
		PresetInfo(int index, String label, PresetValuesV2 presetValues) {
			this.index = index;
			this.label = label;
			this.presetValues = presetValues;
			this.tag = (presetValues != null && presetValues.getTag() != null) ? presetValues.getTag() : label;
		}
		
		/**
		 * Display format: index: tag
		 */
		public String toString() {
			return index + ": " + (tag != null ? tag : label);
		}
	}

}
