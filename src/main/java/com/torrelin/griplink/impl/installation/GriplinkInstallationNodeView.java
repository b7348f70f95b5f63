/*
 * Builds and drives the Swing installation screen: buildUI stores the contribution, creates the
 * shared listeners, lays out a scrollable Setup tab (a settings table above an actions table) and
 * an About tab, and then copies the saved settings into the widgets. Widget events flow back two
 * ways: anonymous listeners on the radios and checkbox write straight into the contribution, while
 * named components report through the shared button, text-field and tab listeners into
 * buttonAction, textfieldClickedAction and tabbedPaneAction. The controller mode read from the
 * contribution decides which table rows updateRowVisibility shows and which it collapses.
 * Connection checks and the disconnect confirmation run through SwingWorker, and an optional Swing
 * Timer keeps refreshing the Tool I/O and daemon status labels.
 */
package com.torrelin.griplink.impl.installation;

import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;
import com.torrelin.griplink.impl.common.GriplinkImages;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.common.LayoutFunctions;
import info.clearthought.layout.TableLayout;
import com.torrelin.griplink.impl.common.UTF8Control;
import com.torrelin.griplink.impl.common.WRButton;
import com.torrelin.griplink.impl.common.WRColors;
import com.torrelin.griplink.impl.common.WRLabel;
import com.torrelin.griplink.impl.common.border.WRDashedBorder;
import com.torrelin.griplink.impl.listener.GriplinkButtonAction;
import com.torrelin.griplink.impl.listener.GriplinkButtonListener;
import com.torrelin.griplink.impl.listener.GriplinkTabbedPaneAction;
import com.torrelin.griplink.impl.listener.GriplinkTabbedPaneListener;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseAction;
import com.torrelin.griplink.impl.listener.GriplinkTextFieldMouseListener;
import com.torrelin.griplink.impl.style.Style;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Swing view for the GRIP/LINK installation node.
 * Builds the setup and "About" tabs using WRButton, WRLabel and
 * WRDashedBorder elements.
 */
public class GriplinkInstallationNodeView implements SwingInstallationNodeView<GriplinkInstallationNodeContribution>, 
											 GriplinkTextFieldMouseAction, 
        									 GriplinkTabbedPaneAction,
											 GriplinkButtonAction {

	/** UI style used for sizing layout elements. */
	private final Style style;

	/**
	 * Vertical stack that holds the settings table and the actions table. It is wrapped in a
	 * ScrollableSetup inside the first tab, so it must exist before buildUI adds the tabs.
	 */
	private JPanel pnlSetup;
	/**
	 * Settings table whose rows updateRowVisibility collapses and restores, revalidating the table
	 * afterwards.
	 */
	private JPanel pnlGriplinkSetup;
	private JPanel pnlGriplinkActions;
	private JPanel pnlAbout;

	/**
	 * Created in buildUI. The first tab (index 0) is Setup and the second (index 1) is About, and
	 * tabbedPaneAction and openGUI rely on that order.
	 */
	private JTabbedPane tpnInstallation;

	/**
	 * Shows the IP held by the contribution. The value is edited only through the on-screen
	 * keyboard that textfieldClickedAction opens.
	 */
	public JTextField tefSettingIpAddress;

	/**
	 * Port mode radios. Selecting one writes the multi-port flag to the contribution, and
	 * updateGriplinkSettings sets them from the stored value.
	 */
	public JRadioButton rdbSingleController;
	public JRadioButton rdbProxyController;
	private ButtonGroup portModeButtonGroup;  // Groups the port configuration radios
	/**
	 * Controller mode radios. In the listeners below, Ethernet maps to the mode string GRIPLINK
	 * and Tool I/O maps to FLEXGRIP.
	 */
	public JRadioButton rdbModeToolIO;
	public JRadioButton rdbModeEthernet;
	private ButtonGroup controllerModeButtonGroup;
	public JCheckBox chbEnableLogging;
	
	/**
	 * Status value labels that updateDaemonStatus and updateToolIOStatus rewrite as HTML.
	 */
	public WRLabel lblDaemonStatus;
	public WRLabel lblToolIOAccess;
	/**
	 * Label and remark cells are kept as fields so that updateRowVisibility can hide them together
	 * with their value cell.
	 */
	private WRLabel lblToolIOAccessLabel;
	private WRLabel lblToolIOAccessRemark;
	private WRLabel lblDaemonStatusLabel;
	private WRLabel lblDaemonStatusRemark;
	
	private WRLabel lblIpAddressLabel;
	private JPanel pnlIpAddressButton;
	private JPanel pnlIpAddressField;
	
	private WRLabel lblPortConfigLabel;
	private JPanel pnlPortConfigRadios;
	private JPanel pnlPortConfigRemarks;
	
	/**
	 * Null while no refresh is scheduled. startStatusRefreshTimer creates it, and
	 * stopStatusRefreshTimer stops and clears it.
	 */
	private Timer statusRefreshTimer;

	private JPanel pnlDisconnectButton;
	private WRLabel lblDisconnectRemark;
	private JPanel pnlRescanButton;
	private WRLabel lblRescanRemark;

	/**
	 * Shared listeners are created in buildUI before any component is built, because
	 * initInstallationNodeViewTabPanels attaches them to the components.
	 */
	private GriplinkTabbedPaneListener tpnListener;
	private GriplinkTextFieldMouseListener tefListener;
	private GriplinkButtonListener btnListener;

	/**
	 * Localized UI texts, loaded once in the constructor for the default locale.
	 */
	private ResourceBundle localizationResources;
	/**
	 * Holds non-localized values such as the plugin version shown on the About tab.
	 */
	private ResourceBundle globalResources;

	/**
	 * Logic part that holds the settings. It is null until buildUI runs, so the methods that read
	 * it need buildUI to have run first.
	 */
	protected GriplinkInstallationNodeContribution installationNode;

	/**
	 * Only loads the resource bundles. No components exist until buildUI, so the update methods
	 * must not run before it.
	 */
	public GriplinkInstallationNodeView(Style style) {
		this.style = style;
		// UTF8Control is passed to getBundle as the ResourceBundle.Control for loading the
		// properties. A missing bundle throws MissingResourceException here, before any UI exists.
		this.localizationResources = ResourceBundle.getBundle("GriplinkLocals", Locale.getDefault(), new UTF8Control());
		this.globalResources = ResourceBundle.getBundle("global");
	}

	/**
	 * Build installation UI (parent from URCaps API).
	 *
	 * @param panelMain the parent panel (installation node view)
	 * @param installationNode the logic part (installation node)
	 * @see com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView#buildUI(javax.swing.JPanel, com.ur.urcap.api.contribution.InstallationNodeContribution)
	 */
	@Override
	public void buildUI(JPanel panelMain, GriplinkInstallationNodeContribution installationNode) {
		// Save a copy of the relevant installationNode (logic part)
		this.installationNode = installationNode;

		// Assign element listeners
		this.tefListener = new GriplinkTextFieldMouseListener(this);
		this.tpnListener = new GriplinkTabbedPaneListener(this);
		this.btnListener = new GriplinkButtonListener(this);

		// Set the (parent) panel layout
		panelMain.setLayout(new BorderLayout());

		// Create tabs for the view
		tpnInstallation = new JTabbedPane();
		// tabbedPaneAction checks for the element type tpnInstallation, which matches this name
		// without the #0 suffix.
		tpnInstallation.setName("tpnInstallation#0");
		// Registered before the tabs are added. Adding the first tab selects index 0, which fires
		// a change event and can start the silent proxy check while buildUI is still running.
		tpnInstallation.addChangeListener(tpnListener);
		// Must come after the listeners are created and before the tabs are added, because it
		// creates pnlSetup and pnlAbout.
		initInstallationNodeViewTabPanels();

		// Wrapper panel that allows the content panel to track the viewport width.
		class ScrollableSetup extends JPanel implements Scrollable {
			/**
			 * Non-opaque, so the tab background shows through it; the scroll pane and viewport
			 * below are made transparent for the same effect.
			 */
			ScrollableSetup() {
				super(new BorderLayout());
				setOpaque(false);
			}
			@Override
			public Dimension getPreferredScrollableViewportSize() {
				// The viewport asks for the panel's full preferred size, and the scroll pane then
				// clips it to the space the tab has.
				return getPreferredSize();
			}
			@Override
			public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
				// Scrolls by 20 px per arrow step and 60 px per block step, whichever rows are
				// currently visible.
				return 20;
			}
			@Override
			public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
				return 60;
			}
			@Override
			public boolean getScrollableTracksViewportWidth() {
				// Forces the content to the viewport width. The HTML labels in the tables
				// therefore wrap instead of needing horizontal scrolling, which is disabled
				// anyway.
				return true;
			}
			@Override
			public boolean getScrollableTracksViewportHeight() {
				// Height is not forced, so the vertical scrollbar appears when the tables are
				// taller than the tab.
				return false;
			}
		}
		// BorderLayout.CENTER stretches pnlSetup to the full width of the wrapper.
		ScrollableSetup scrollableWrapper = new ScrollableSetup();
		scrollableWrapper.add(pnlSetup, BorderLayout.CENTER);

		JScrollPane scrollSetup = new JScrollPane(scrollableWrapper,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Transparent scroll pane + 20 px/step scroll
		scrollSetup.setBorder(BorderFactory.createEmptyBorder());
		scrollSetup.setOpaque(false);
		scrollSetup.getViewport().setOpaque(false);
		// Setting the increment on the scrollbar itself takes precedence over the value the
		// Scrollable view would supply; both are 20 here.
		scrollSetup.getVerticalScrollBar().setUnitIncrement(20);

		// The order in which tabs are added fixes the indices used elsewhere: Setup is 0 and About
		// is 1.
		tpnInstallation.addTab(localizationResources.getString("INSTALLATION.TAB_SETUP.TITLE"), scrollSetup);
		tpnInstallation.addTab(localizationResources.getString("INSTALLATION.TAB_ABOUT.TITLE"), pnlAbout);

		panelMain.add(tpnInstallation, BorderLayout.CENTER);

		// Update the state of the gui elements with the values save in the logic part
		this.updateGriplinkSettings();
	}

	/**
	 * Open GUI.
	 */
	public void openGUI() {
		// A change event fires only if another tab was selected, so the silent proxy check in
		// tabbedPaneAction runs only when switching back from About.
		tpnInstallation.setSelectedIndex(0);
	}

	/**
	 * Initialize views for this urcap.
	 */
	private void initInstallationNodeViewTabPanels() {
		// Row cell padding and wrblue table border, used across all tables
		EmptyBorder eb = new EmptyBorder(2, 10, 2, 10);
		LineBorder lb = new LineBorder(WRColors.wrblue, 1);

		// Vertical BoxLayout: the table panes are stacked on top of each other,
		// separated by fixed 10 px rigid areas.
		pnlSetup = new JPanel();
		pnlSetup.setLayout(new BoxLayout(pnlSetup, BoxLayout.PAGE_AXIS));		// Setup tab

		pnlSetup.add(Box.createRigidArea(new Dimension(0,10)));

		// === GRIP/LINK setup table ===
		pnlGriplinkSetup = new JPanel();
		pnlGriplinkSetup.setBorder(new EmptyBorder(10,10,10,10));				// Set margin
		// Values below 1 are fractions of the width, so the first column gets 30% and the last
		// 40%, and FILL takes the rest. For example, 980 px inside the margins gives 294, 294 and
		// 392 px. Rows are a style-dependent header, five rows sized to their largest minimum
		// component, and a fixed 50 px row for the daemon status.
		pnlGriplinkSetup.setLayout(new TableLayout(new double[][] {				// Init table layout
			{ 0.3, TableLayout.FILL, 0.4 },
			{LayoutFunctions.tableHeaderRowHeight(style), TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM, 50 }
		}));

		// The cell constraint strings such as "1,3" take the column first and the row from this
		// counter, which is advanced after each row.
		int lineCnt = 0;

		// ----- Row 0: column headers -----
		WRLabel wrlLabel = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_SETTINGS.HEADER.SETTING")));
		// Header cells get a blue background with white bold text, and the actions table header
		// repeats the same styling.
		wrlLabel.setBackgroundColor(WRColors.wrblue);
		wrlLabel.setFontColor(Color.white);
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(wrlLabel, String.format("0,%d", lineCnt));

		wrlLabel = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_SETTINGS.HEADER.VALUE")));
		wrlLabel.setBackgroundColor(WRColors.wrblue);
		wrlLabel.setFontColor(Color.white);
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(wrlLabel, String.format("1,%d", lineCnt));

		wrlLabel = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_SETTINGS.HEADER.REMARKS")));
		wrlLabel.setBackgroundColor(WRColors.wrblue);
		wrlLabel.setFontColor(Color.white);
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(wrlLabel, String.format("2,%d", lineCnt));

		lineCnt++;

		// ----- Row 1: Controller mode (Ethernet / ToolIO radios) -----
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.CONTROLLER_MODE.LABEL")));
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(wrlLabel, String.format("0,%d", lineCnt));

		JPanel pnlPanel = new JPanel();
		pnlPanel.setLayout(new BoxLayout(pnlPanel, BoxLayout.Y_AXIS));
		// Both radios share one ButtonGroup, so selecting one deselects the other. Ethernet stays
		// preselected until updateGriplinkSettings restores the stored mode.
		rdbModeEthernet = new JRadioButton(localizationResources.getString("INSTALLATION.CONTROLLER_MODE.ETHERNET"));
		rdbModeEthernet.setName("rdbModeEthernet#0");
		rdbModeEthernet.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		rdbModeToolIO = new JRadioButton(localizationResources.getString("INSTALLATION.CONTROLLER_MODE.TOOLIO"));
		rdbModeToolIO.setName("rdbModeToolIO#0");
		rdbModeToolIO.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		controllerModeButtonGroup = new ButtonGroup();
		controllerModeButtonGroup.add(rdbModeEthernet);
		controllerModeButtonGroup.add(rdbModeToolIO);
		rdbModeEthernet.setSelected(true);
		rdbModeEthernet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The mode is written before updateRowVisibility runs, because updateRowVisibility
				// reads isToolIOMode from the contribution and not from the radio.
				GriplinkInstallationNodeView.this.installationNode.setControllerMode("GRIPLINK");
				GriplinkLog.debug("[INSTALLATION] Controller Mode: Ethernet selected");
				updateRowVisibility();
			}
		});
		rdbModeToolIO.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// FLEXGRIP selects Tool I/O mode. The row update that follows shows the access,
				// daemon status and rescan rows and hides the IP, check and disconnect rows.
				GriplinkInstallationNodeView.this.installationNode.setControllerMode("FLEXGRIP");
				GriplinkLog.debug("[INSTALLATION] Controller Mode: Tool I/O selected");
				updateRowVisibility();
			}
		});
		pnlPanel.add(rdbModeEthernet);
		pnlPanel.add(Box.createVerticalStrut(5));
		pnlPanel.add(rdbModeToolIO);
		pnlPanel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPanel, String.format("1,%d", lineCnt));

		pnlPanel = new JPanel();
		pnlPanel.setLayout(new BoxLayout(pnlPanel, BoxLayout.Y_AXIS));
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.CONTROLLER_MODE.REMARK")));
		wrlLabel.setAlignmentX(WRLabel.LEFT_ALIGNMENT);
		pnlPanel.add(wrlLabel);
		pnlPanel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPanel, String.format("2,%d", lineCnt));

		lineCnt++;

		// ----- Row 2: ToolIO access status (ToolIO mode only) -----
		lblToolIOAccessLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.TOOLIO.ACCESS.LABEL")));
		lblToolIOAccessLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		lblToolIOAccessLabel.setPreferredSize(new Dimension((int)(pnlGriplinkSetup.getWidth() * .3), 30));
		pnlGriplinkSetup.add(lblToolIOAccessLabel, String.format("0,%d", lineCnt));

		// Placeholder until updateToolIOStatus replaces it with the access status read from the
		// contribution.
		lblToolIOAccess = new WRLabel(String.format("<html><font color='gray'><b>PENDING</b></font></html>"));
		lblToolIOAccess.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblToolIOAccess, String.format("1,%d", lineCnt));

		lblToolIOAccessRemark = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.TOOLIO.ACCESS.REMARK")));
		lblToolIOAccessRemark.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblToolIOAccessRemark, String.format("2,%d", lineCnt));

		lineCnt++;

		// ----- Row 3: GRIP/LINK IP address (Ethernet mode only) -----
		lblIpAddressLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_SETTINGS.LABELS.SETTING_IP_ADDRESS.TEXT")));
		lblIpAddressLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblIpAddressLabel, String.format("0,%d", lineCnt));

		tefSettingIpAddress = new JTextField();
		tefSettingIpAddress.setName("tefGriplinkIpAddress#0");
		// A click opens the on-screen keyboard through textfieldClickedAction; the field itself
		// only displays the value.
		tefSettingIpAddress.addMouseListener(tefListener);
		tefSettingIpAddress.setBorder(BorderFactory.createCompoundBorder(
			new WRDashedBorder(new Color(150, 150, 150), 2f, 3f, 2f, true),
			new EmptyBorder(2, 4, 2, 4)
		));
		// The text field sits in the center, with a decorative glyph label on the east side and a
		// 4 px gap between them.
		pnlIpAddressField = new JPanel(new BorderLayout(4, 0));
		pnlIpAddressField.add(tefSettingIpAddress, BorderLayout.CENTER);
		JLabel lblPencilIcon = new JLabel("\u270E ");
		lblPencilIcon.setFont(lblPencilIcon.getFont().deriveFont(16f));
		lblPencilIcon.setForeground(new Color(100, 100, 100));
		pnlIpAddressField.add(lblPencilIcon, BorderLayout.EAST);
		pnlIpAddressField.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlIpAddressField, String.format("1,%d", lineCnt));

		// Check button for proxy configuration
		pnlIpAddressButton = new JPanel();
		pnlIpAddressButton.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		WRButton wrbButton = new WRButton(localizationResources.getString("BUTTON.CHECK.TEXT"));
		// Named btnCheck, so buttonAction routes its clicks to checkProxyConfig with a result
		// dialog.
		wrbButton.setName("btnCheck#0");
		wrbButton.addActionListener(btnListener);
		pnlIpAddressButton.add(wrbButton);
		pnlIpAddressButton.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlIpAddressButton, String.format("2,%d", lineCnt));

		lineCnt++;
		
		// ----- Row 4: Port configuration (single controller 4 ports vs. proxy controller 32 ports) -----
		lblPortConfigLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.PORT_CONFIG.LABEL")));
		lblPortConfigLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblPortConfigLabel, String.format("0,%d", lineCnt));
		
		pnlPortConfigRadios = new JPanel();
		pnlPortConfigRadios.setLayout(new BoxLayout(pnlPortConfigRadios, BoxLayout.Y_AXIS));
		rdbSingleController = new JRadioButton(localizationResources.getString("INSTALLATION.PORT_CONFIG.SINGLE_CONTROLLER"));
		rdbSingleController.setName("rdbSingleController#0");
		rdbSingleController.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		rdbProxyController = new JRadioButton(localizationResources.getString("INSTALLATION.PORT_CONFIG.PROXY_CONTROLLER"));
		rdbProxyController.setName("rdbProxyController#0");
		rdbProxyController.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		portModeButtonGroup = new ButtonGroup();
		portModeButtonGroup.add(rdbSingleController);
		portModeButtonGroup.add(rdbProxyController);
		rdbSingleController.setSelected(true); // Default: Single Controller (4 ports)
		// ActionListener fires only on user selection, not on the setSelected calls in
		// updateGriplinkSettings, so restoring the stored value does not write it back.
		rdbSingleController.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Single controller mode: 4 ports
				GriplinkInstallationNodeView.this.installationNode.setMultiPortMode(false);
				GriplinkLog.debug("[INSTALLATION] Radio button: Single Controller selected (4 ports)");
			}
		});
		rdbProxyController.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Proxy controller mode: 32 ports
				GriplinkInstallationNodeView.this.installationNode.setMultiPortMode(true);
				GriplinkLog.debug("[INSTALLATION] Radio button: Proxy Controller selected (32 ports)");
			}
		});
		pnlPortConfigRadios.add(rdbSingleController);
		pnlPortConfigRadios.add(Box.createVerticalStrut(10));
		pnlPortConfigRadios.add(rdbProxyController);
		pnlPortConfigRadios.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPortConfigRadios, String.format("1,%d", lineCnt));

		pnlPortConfigRemarks = new JPanel();
		pnlPortConfigRemarks.setLayout(new BoxLayout(pnlPortConfigRemarks, BoxLayout.Y_AXIS));
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.PORT_CONFIG.REMARK_SINGLE")));
		wrlLabel.setAlignmentX(WRLabel.LEFT_ALIGNMENT);
		pnlPortConfigRemarks.add(wrlLabel);
		
		// Vertical spacer to line up the second remark with the second radio button
		pnlPortConfigRemarks.add(Box.createVerticalStrut(28)); // Adjust height to match radio button spacing
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.PORT_CONFIG.REMARK_PROXY")));
		wrlLabel.setAlignmentX(WRLabel.LEFT_ALIGNMENT);
		pnlPortConfigRemarks.add(wrlLabel);
		pnlPortConfigRemarks.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPortConfigRemarks, String.format("2,%d", lineCnt));

		lineCnt++;

		// ----- Row 5: Enable logging checkbox + remark -----
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.LOGGING.LABEL")));
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(wrlLabel, String.format("0,%d", lineCnt));

		pnlPanel = new JPanel();
		pnlPanel.setLayout(new BoxLayout(pnlPanel, BoxLayout.Y_AXIS));
		// Its state is pushed to the contribution on each click. setLoggingChecked changes the box
		// without firing this listener.
		chbEnableLogging = new JCheckBox(localizationResources.getString("INSTALLATION.LOGGING.ENABLE_CHECKBOX"));
		chbEnableLogging.setName("chbEnableLogging#0");
		chbEnableLogging.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
		chbEnableLogging.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// isSelected is read after the click, so the value passed on is the new state.
				GriplinkInstallationNodeView.this.installationNode.setLoggingEnabled(chbEnableLogging.isSelected());
			}
		});
		pnlPanel.add(chbEnableLogging);
		pnlPanel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPanel, String.format("1,%d", lineCnt));

		pnlPanel = new JPanel();
		pnlPanel.setLayout(new BoxLayout(pnlPanel, BoxLayout.Y_AXIS));
		wrlLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.LOGGING.ENABLE_REMARK")));
		wrlLabel.setAlignmentX(WRLabel.LEFT_ALIGNMENT);
		pnlPanel.add(wrlLabel);
		pnlPanel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(pnlPanel, String.format("2,%d", lineCnt));

		lineCnt++;

		// ----- Row 6: flexgrip daemon status (ToolIO mode only) -----
		lblDaemonStatusLabel = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.FLEXGRIP.STATUS.LABEL")));
		lblDaemonStatusLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblDaemonStatusLabel, String.format("0,%d", lineCnt));

		// Shows --- until updateDaemonStatus runs in Tool I/O mode. In Ethernet mode it keeps its
		// last text, but the row is hidden.
		lblDaemonStatus = new WRLabel("<html>" + "<p>---</p>" + "</html>");
		lblDaemonStatus.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblDaemonStatus, String.format("1,%d", lineCnt));
		lblDaemonStatusRemark = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.FLEXGRIP.STATUS.REMARK")));
		lblDaemonStatusRemark.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkSetup.add(lblDaemonStatusRemark, String.format("2,%d", lineCnt));
		
		// The settings table comes first, followed by a 10 px gap and then the actions table, all
		// in the one vertical stack.
		pnlSetup.add(pnlGriplinkSetup);

		pnlSetup.add(Box.createRigidArea(new Dimension(0,10)));

		// === GRIP/LINK Actions table ===
		pnlGriplinkActions = new JPanel();
		pnlGriplinkActions.setBorder(new EmptyBorder(10,10,10,10));				// Set margin
		// Two columns: a style-dependent width for the buttons and FILL for the remarks. The
		// layout defines a header plus three MINIMUM rows; row 3 holds no component, so it takes
		// no height.
		pnlGriplinkActions.setLayout(new TableLayout(new double[][] {				// Init table layout
			{ LayoutFunctions.actionTableFirstColWidth(style), TableLayout.FILL },
			{LayoutFunctions.tableHeaderRowHeight(style), TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM }
		}));

		// The counter restarts because the actions table has its own row numbering.
		lineCnt = 0;

		// ----- Row 0: column headers -----
		wrlLabel = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_ACTIONS.HEADER.ACTION")));
		wrlLabel.setBackgroundColor(WRColors.wrblue);
		wrlLabel.setFontColor(Color.white);
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(wrlLabel, String.format("0,%d", lineCnt));

		wrlLabel = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_ACTIONS.HEADER.REMARKS")));
		wrlLabel.setBackgroundColor(WRColors.wrblue);
		wrlLabel.setFontColor(Color.white);
		wrlLabel.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(wrlLabel, String.format("1,%d", lineCnt));

		lineCnt++;
		
		// ----- Row 1: Disconnect robot button (Ethernet mode only) -----
		pnlDisconnectButton = new JPanel();
		pnlDisconnectButton.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		wrbButton = new WRButton(localizationResources.getString("BUTTON.DISCONNECT.TEXT"));
		// buttonAction routes this name to the disconnect with a confirmation dialog.
		wrbButton.setName("btnDisconnectRobot#0");
		wrbButton.addActionListener(btnListener);
		pnlDisconnectButton.add(wrbButton);
		pnlDisconnectButton.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(pnlDisconnectButton, String.format("0,%d", lineCnt));

		lblDisconnectRemark = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_ACTIONS.LABELS.REMARK_DISCONNECT_ROBOT.TEXT")));
		lblDisconnectRemark.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(lblDisconnectRemark, String.format("1,%d", lineCnt));

		lineCnt++;
		
		// ----- Row 2: Rescan Tool I/O button + remark (ToolIO mode only) -----
		pnlRescanButton = new JPanel();
		pnlRescanButton.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		wrbButton = new WRButton(localizationResources.getString("BUTTON.RESCAN.TEXT"));
		// buttonAction routes this name to installationNode.performRescan.
		wrbButton.setName("btnRescan#0");
		wrbButton.addActionListener(btnListener);
		pnlRescanButton.add(wrbButton);
		pnlRescanButton.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(pnlRescanButton, String.format("0,%d", lineCnt));

		lblRescanRemark = new WRLabel(String.format("<html><p>%s<p></html>", localizationResources.getString("INSTALLATION.TAB_SETUP.TABLE_ACTIONS.LABELS.REMARK_RESCAN.TEXT")));
		lblRescanRemark.setBorder(BorderFactory.createCompoundBorder(lb, eb));
		pnlGriplinkActions.add(lblRescanRemark, String.format("1,%d", lineCnt));
		
		pnlSetup.add(pnlGriplinkActions);

		
		// ===================================================================
		// About panel: logo, version, copyright and link on the left,
		// QR code block in the right column.
		// ===================================================================
		pnlAbout = new JPanel();
		pnlAbout.setBorder(new EmptyBorder(10,10,10,10));				// Set margin
		// The left column takes 54% of the width. The rows are 20% for the logo, four 8% rows for
		// the text lines, and FILL for the rest.
		pnlAbout.setLayout(new TableLayout(new double[][] {				// Init panel layout
			{ 0.54, TableLayout.FILL },
			{0.2, 0.08, 0.08, 0.08, 0.08, TableLayout.FILL}
		}));

		// Logo (top of the left column)
		wrlLabel = new WRLabel();
		// The logo is scaled smoothly to the style's logo width and height each time the panel is
		// built.
		wrlLabel.setIcon(new ImageIcon(GriplinkImages.getLogoIcon(getClass(), style, GriplinkImages.LOGO_WR_KEY).getImage().getScaledInstance(LayoutFunctions.logoWidth(style), LayoutFunctions.logoHeight(style), Image.SCALE_SMOOTH)));
		wrlLabel.setBorder(new EmptyBorder(0,0,8,0));
		pnlAbout.add(wrlLabel, "0,0");

		// The version text comes from the global bundle, not the localized one, so it is the same
		// in every language.
		wrlLabel = new WRLabel(String.format("<html>%s: %s</html>", localizationResources.getString("EXPRESSIONS.PLUGIN_VERSION"), globalResources.getString("pluginVersion")));
		pnlAbout.add(wrlLabel, "0,1");

		wrlLabel = new WRLabel(String.format("<html>&copy; 2022-%d Example Devices GmbH & Co. KG, all rights reserved</html>", Calendar.getInstance().get(Calendar.YEAR)));
		pnlAbout.add(wrlLabel, "0,2");

		wrlLabel = new WRLabel("<html><a href=\"https://www.vendor.example\">www.vendor.example</a></html>");
		pnlAbout.add(wrlLabel, "0,3");

		// Right column: QR-code block spans rows 1-5.
		JPanel rightCol = new JPanel(new BorderLayout());
		rightCol.setOpaque(false);
		// The right padding depends on the style, so the QR block keeps its distance from the
		// panel edge at each size.
		rightCol.setBorder(new EmptyBorder(4, 0, 0, LayoutFunctions.aboutRightColPadding(style)));
		WRLabel qrTitle = new WRLabel(String.format("<html><b>%s</b></html>", localizationResources.getString("INSTALLATION.ABOUT.QR.TITLE")));
		// The title above the QR image uses font size 22 and is centered over it.
		LayoutFunctions.setFontSize(qrTitle, 22);
		qrTitle.setHorizontalAlignment(JLabel.CENTER);
		qrTitle.setBorder(new EmptyBorder(0, 0, 4, 0));
		rightCol.add(qrTitle, BorderLayout.NORTH);
		JLabel qr = new JLabel();
		Image base = GriplinkImages.getImageIcon(getClass(), GriplinkImages.IMAGE_QR_GRIPLINK_URL).getImage();
		// The QR image is scaled to a square whose side is the style's QR size.
		qr.setIcon(new ImageIcon(base.getScaledInstance(
				LayoutFunctions.qrCodeSize(style),
				LayoutFunctions.qrCodeSize(style),
				Image.SCALE_SMOOTH)));
		qr.setHorizontalAlignment(JLabel.CENTER);
		qr.setVerticalAlignment(JLabel.CENTER);
		rightCol.add(qr, BorderLayout.CENTER);
		// The constraint runs from column 1, row 1 to column 1, row 5, so the block spans the four
		// text rows and the FILL row.
		pnlAbout.add(rightCol, "1,1,1,5");
	}

	/**
	 * Handles the mouseclick for the element
	 * 
	 */
	public void textfieldClickedAction(JTextField tef, String elementType, int elementIdx) {
		// Only the IP field is handled, and clicks on other element types do nothing. The element
		// type matches the name prefix set with setName.
		if (elementType.equals("tefGriplinkIpAddress")) {
			// The keyboard opens with the current text, and the callback the contribution builds
			// for this field handles the entered value.
			KeyboardTextInput keyboardInput = installationNode.keyboardInitText(tef.getText());
			keyboardInput.show(tef, installationNode.keyboardICbTextfieldString(tef));
		}
	}

	@Override
	public void tabbedPaneAction(JTabbedPane tpn, String elementType, int elementIdx, int selectedIndex) {
		// Guards on the element type, so events from an unknown pane are logged instead of acted
		// on.
		if (elementType.equals("tpnInstallation")) {
			if (selectedIndex == 0) {
				// Setup tab: perform silent proxy check (no dialog)
				checkProxyConfig(false);
				
			} else if (selectedIndex == 1) {
				// About-Tab geklickt.
				
			} else GriplinkLog.error("[INSTALLATION] TabbedPane handler: Unknown tab index " + selectedIndex);
		} else GriplinkLog.error("[INSTALLATION] TabbedPane handler: Unknown tabbed pane '" + elementType + "'");
	}

	@Override
	public void buttonAction(JButton btn, String elementType, int elementIdx) {
		// Dispatches on the name prefixes set with setName (btnCheck, btnRescan and
		// btnDisconnectRobot); any other name is logged as an error.
		if (elementType.equals("btnCheck")) {
			// Check button: perform proxy check and show confirmation dialog
			checkProxyConfig(true);
			
		}  else if (elementType.equals("btnRescan")) {
			// Re-run the Tool I/O scan
			installationNode.performRescan(this);
			
		} else if (elementType.equals("btnDisconnectRobot")) {
			// doInBackground only posts the dialog to the event thread, where JOptionPane must
			// run. The disconnect call that follows the answer therefore also runs on the event
			// thread.
			SwingWorker<Void, Void> disconnectWorker = new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() {
					// Confirmation required before disconnecting
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							// A null parent centers the modal dialog on the screen.
							// disconnectRobot is called only for YES; answering NO or closing the
							// dialog does nothing.
							int dlg_res = JOptionPane.showConfirmDialog(
								null,
								localizationResources.getString("MESSAGES.DISCONNECT_ROBOT.TEXT"),
								localizationResources.getString("MESSAGES.DISCONNECT_ROBOT.TITLE"),
								JOptionPane.YES_NO_OPTION);
							if (dlg_res == JOptionPane.YES_OPTION) {
								try {
									installationNode.disconnectRobot();
								} catch (Exception e) {
								}
							}
						}
					});
					return null;
				}
			};
			// execute returns at once, and the dialog appears when the posted Runnable reaches the
			// event queue.
			disconnectWorker.execute();
			
		} else GriplinkLog.error("[INSTALLATION] Button handler: Invalid type '" + elementType + "'");
	}
	
	/**
	 * Update GUI elements with saved settings from logic part
	 */
	public void updateGriplinkSettings() {
		// Runs at the end of buildUI, after all fields exist. The field only has a mouse listener,
		// so this setText writes nothing back.
		tefSettingIpAddress.setText(installationNode.getGriplinkIP());
		
		// Restore controller mode selection
		if (rdbModeToolIO != null && rdbModeEthernet != null) {
			boolean isToolIOMode = installationNode.isToolIOMode();
			// Both radios are set explicitly. setSelected does not fire their ActionListeners, so
			// the contribution is not written to here.
			rdbModeToolIO.setSelected(isToolIOMode);
			rdbModeEthernet.setSelected(!isToolIOMode);
			GriplinkLog.debug("[INSTALLATION] Restored interface: " + (isToolIOMode ? "Tool I/O" : "Ethernet"));
		}
		
		// Restore Ethernet port configuration (Proxy vs Standalone)
		if (rdbSingleController != null && rdbProxyController != null) {
			// Each branch selects only one radio, and the ButtonGroup deselects the other one
			// automatically.
			boolean ethernetMultiPort = installationNode.getEthernetMultiPortMode();
			if (ethernetMultiPort) {
				rdbProxyController.setSelected(true);
			} else {
				rdbSingleController.setSelected(true);
			}
			GriplinkLog.debug("[INSTALLATION] Restored Ethernet port config: " + (ethernetMultiPort ? "Proxy Controller (32 ports)" : "Standalone Controller (4 ports)"));
		}
		
		// Update row visibility AND table layout based on selected mode
		updateRowVisibility();
		// Update runtime status
		updateRuntimeStatus();
	}
	
	/**
	 * Show/hide UI rows AND adjust TableLayout based on controller mode.
	 * When a row is hidden, we hide the components AND shrink the table 
	 * to remove white space.
	 */
	public void updateRowVisibility() {
		// The mode is read from the contribution on every call, so callers must store a new mode
		// before calling this.
		boolean isToolIO = installationNode.isToolIOMode();
		
		// Tool I/O access: ToolIO mode only
		setRowVisible(lblToolIOAccessLabel, isToolIO);
		setRowVisible(lblToolIOAccess, isToolIO);
		setRowVisible(lblToolIOAccessRemark, isToolIO);
		
		// IP address and check button: Ethernet mode only
		setRowVisible(lblIpAddressLabel, !isToolIO);
		setRowVisible(pnlIpAddressField, !isToolIO);
		setRowVisible(pnlIpAddressButton, !isToolIO);
		
		// Port configuration rows - ALWAYS VISIBLE (both Ethernet and ToolIO mode)
		setRowVisible(lblPortConfigLabel, true);
		setRowVisible(pnlPortConfigRadios, true);
		setRowVisible(pnlPortConfigRemarks, true);
		
		// The daemon status row follows the Tool I/O access row and is shown only in Tool I/O
		// mode.
		setRowVisible(lblDaemonStatusLabel, isToolIO);
		setRowVisible(lblDaemonStatus, isToolIO);
		setRowVisible(lblDaemonStatusRemark, isToolIO);
		
		// Disconnect: Ethernet mode only
		setRowVisible(pnlDisconnectButton, !isToolIO);
		setRowVisible(lblDisconnectRemark, !isToolIO);
		
		// Rescan: ToolIO mode only
		setRowVisible(pnlRescanButton, isToolIO);
		setRowVisible(lblRescanRemark, isToolIO);
		
		// Force TableLayout to re-calculate and re-render after visibility changes.
		// This is necessary because hidden rows might leave blank spaces in the grid.
		if (pnlGriplinkSetup != null) {
			// revalidate makes TableLayout recompute the MINIMUM rows from the zeroed or restored
			// sizes, and repaint clears what the hidden cells had drawn.
			pnlGriplinkSetup.revalidate();
			pnlGriplinkSetup.repaint();
		}
		
		if (pnlGriplinkActions != null) {
			pnlGriplinkActions.revalidate();
			pnlGriplinkActions.repaint();
		}
	}
	
	/**
	 * Helper: Set UI component visibility with proper size adjustment.
	 * When hidden, we set preferred size to zero to collapse TableLayout rows.
	 */
	private void setRowVisible(Component component, boolean visible) {
		// Null components are skipped, so calls made before the tables are built do nothing.
		if (component != null) {
			component.setVisible(visible);
			
			// For TableLayout: hiding is not enough, we must also collapse the space
			// by setting preferred/minimum/maximum sizes to zero
			if (!visible) {
				// A zero minimum size is what collapses a MINIMUM row. For example, once all three
				// cells of the IP row are zeroed, that row's height becomes 0.
				component.setPreferredSize(new Dimension(0, 0));
				component.setMinimumSize(new Dimension(0, 0));
				component.setMaximumSize(new Dimension(0, 0));
			} else {
				// Restore to null to let TableLayout calculate natural size
				component.setPreferredSize(null);
				component.setMinimumSize(null);
				component.setMaximumSize(null);
			}
		}
	}
	
	/**
	 * Update runtime status labels (daemon status and Tool I/O access).
	 */
	public void updateRuntimeStatus() {
		// updateDaemonStatus leaves its label alone outside Tool I/O mode, while
		// updateToolIOStatus always rewrites its label.
		updateDaemonStatus();
		updateToolIOStatus();
	}
	
	/**
	 * Start periodic refresh of Tool I/O status (every 2 seconds)
	 */
	public void startStatusRefreshTimer() {
		// Calling this twice keeps a single running timer. A timer that is no longer running is
		// replaced by a new instance.
		if (statusRefreshTimer != null && statusRefreshTimer.isRunning()) {
			return;  // Timer already running
		}
		
		// Refresh runtime status every 2 seconds while in Tool I/O mode
		statusRefreshTimer = new Timer(2000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// javax.swing.Timer fires on the event thread, so the labels can be updated
				// directly. The mode is checked on each tick, so in Ethernet mode the timer keeps
				// running but updates nothing.
				if (installationNode.isToolIOMode()) {
					updateRuntimeStatus();
				}
			}
		});
		statusRefreshTimer.setInitialDelay(500);  // Start after 500ms, then every 2s
		statusRefreshTimer.start();
		GriplinkLog.debug("[INSTALLATION] Status refresh timer started");
	}
	
	/**
	 * Stop refresh timer
	 */
	public void stopStatusRefreshTimer() {
		if (statusRefreshTimer != null) {
			statusRefreshTimer.stop();
			// Cleared so that the next startStatusRefreshTimer builds a fresh timer. Calling stop
			// when no timer exists does nothing.
			statusRefreshTimer = null;
			GriplinkLog.debug("[INSTALLATION] Status refresh timer stopped");
		}
	}
	
	/**
	 * Show Tool I/O access status text (GRANTED green, NOT_GRANTED red,
	 * anything else orange).
	 */
	public void updateToolIOStatus() {
		if (lblToolIOAccess != null) {
			// The status is passed to formatStatusLabel, which calls equals on it, so it must not
			// be null.
			String accessStatus = installationNode.getToolIOAccessStatus();
			
			// Format status label with colors using helper method
			String coloredStatus = formatStatusLabel(accessStatus,
				"GRANTED", "green",
				"NOT_GRANTED", "red");
			
			lblToolIOAccess.setText(coloredStatus);
		}
	}
	
	/**
	 * Helper method to format status labels with colors
	 */
	private String formatStatusLabel(String status, 
									 String successValue, String successColor,
									 String errorValue, String errorColor) {
		// Matching is exact and case-sensitive. For example, GRANTED is shown green, NOT_GRANTED
		// red, and PENDING or granted orange. The status text itself is shown unchanged in bold.
		if (status.equals(successValue)) {
			return String.format("<html><font color='%s'><b>%s</b></font></html>", successColor, status);
		} else if (status.equals(errorValue)) {
			return String.format("<html><font color='%s'><b>%s</b></font></html>", errorColor, status);
		} else {
			return String.format("<html><font color='orange'><b>%s</b></font></html>", status);
		}
	}
	
	/**
	 * Show flexgrip daemon status as label (Tool I/O mode only).
	 */
	public void updateDaemonStatus() {
		// Outside Tool I/O mode the label is left as it is; its row is hidden in that mode.
		if (lblDaemonStatus != null && installationNode.isToolIOMode()) {
			// Uses enum-based status with built-in color support
			GriplinkInstallationNodeContribution.DaemonStatus status = installationNode.getDaemonStatus();
			// Both the color and the text come from the enum constant the contribution returns.
			lblDaemonStatus.setText(String.format("<html><font color='%s'><b>%s</b></font></html>", 
				status.getColor(), 
				status.message));
		}
	}

	/**
	 * Set new IP address
	 * @param ip
	 */
	public void resetIpAddress(String ip) {
		// Changes only the displayed text; the contribution is not updated here.
		tefSettingIpAddress.setText(ip);
	}
	
	/**
	 * Check/set checked status for checkbox
	 * @param checked
	 */
	public void setLoggingChecked(boolean checked) {
		// setSelected does not fire the checkbox's ActionListener, so nothing is written back to
		// the contribution.
		chbEnableLogging.setSelected(checked);
	}
	
	/**
	 * Check proxy configuration and connectivity with background worker.
	 * 
	 * @param showDialog true to show popup dialog with result, false for silent check
	 */
	private void checkProxyConfig(boolean showDialog) {
		// The worker runs the check off the event thread, so the UI keeps responding while the
		// connection is tested.
		SwingWorker<ConnectionCheckResult, Void> worker = new SwingWorker<ConnectionCheckResult, Void>() {
			// Read on the calling thread when the worker is created. The dialog therefore reports
			// the IP stored at that moment, even if it changes during the check.
			private final String currentIP = installationNode.getGriplinkIP();
			
			@Override
			protected ConnectionCheckResult doInBackground() {
				// Runs on a background thread. Any exception thrown here comes back out of get in
				// done.
				return installationNode.checkGriplinkProxyConfig();
			}
			
			@Override
			protected void done() {
				// Show result dialog only if requested (button click)
				if (!showDialog) {
					// Silent check - only update internal state (done in logic part)
					return;
				}
				
				try {
					// done runs on the event thread, so get returns at once and the dialogs can be
					// shown directly. A failed check arrives as an ExecutionException and is
					// caught below.
					ConnectionCheckResult result = get();
					
				// Only the three listed statuses produce a dialog; any other status passes through
				// without a message.
				switch (result.getStatus()) {
					case SUCCESS:
						// Check succeeded
						String successMessage = String.format(localizationResources.getString("MESSAGES.CHECK_GRIPLINK.SUCCESS.TEXT"),
							currentIP);
						
						// The success text is a format string whose placeholder receives the IP
						// captured when the check started.
						JOptionPane.showMessageDialog(
							null,
							successMessage,
							localizationResources.getString("MESSAGES.CHECK_GRIPLINK.SUCCESS.TITLE"),
							JOptionPane.INFORMATION_MESSAGE);
						break;
					
				case UNREACHABLE:
					// Cannot reach the proxy service
					String unreachableMessage = String.format(localizationResources.getString("MESSAGES.CHECK_GRIPLINK.FAILED.TEXT"),
						currentIP);
					
					// The message is wrapped in html tags so that the localized text can carry
					// HTML markup.
					JOptionPane.showMessageDialog(
						null,
						"<html>" + unreachableMessage + "</html>",
						localizationResources.getString("MESSAGES.CHECK_GRIPLINK.FAILED.TITLE"),
						JOptionPane.ERROR_MESSAGE);
					break;
					
				// The invalid role message has no IP placeholder and is shown as a warning rather
				// than an error.
				case INVALID_ROLE:
					// Proxy has an invalid role
					String invalidRoleMessage = localizationResources.getString("INSTALLATION.TAB_SETUP.LABELS.INVALID_PROXY_ROLE.TEXT");
					
					JOptionPane.showMessageDialog(
						null,
						"<html>" + invalidRoleMessage + "</html>",
						localizationResources.getString("MESSAGES.CHECK_GRIPLINK.FAILED.TITLE"),
						JOptionPane.WARNING_MESSAGE);
					break;
				}
				} catch (Exception e) {
					// Catches exceptions from get and a null result, logging them instead of
					// showing a dialog.
					GriplinkLog.logException(e, "Error processing connection check result");
				}
			}
		};
		
		// Starts the worker and returns at once; callers do not wait for the result.
		worker.execute();
	}
}
