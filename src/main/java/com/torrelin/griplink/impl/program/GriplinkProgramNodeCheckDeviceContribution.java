/*
 * A program node that makes the robot program assert that a device with given vendor and product
 * ids sits on the assigned port. The ids are stored in the node's data model under keys prefixed
 * with "checkdevice" and are edited through positive-integer keypads, whose callbacks validate the
 * input and write it back. openView fills the id fields and, if a port is assigned, starts a
 * background thread that asks the daemon over HTTP which device is attached. That result reaches
 * the view through updateConnectedInfo on the event thread. generateScript emits one GL_DEVASSERT
 * call built from the port, the ids and the socket name.
 */
package com.torrelin.griplink.impl.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardNumberInput;
import com.torrelin.griplink.impl.api.v2.dto.PortItemV2;
import com.torrelin.griplink.impl.api.v2.dto.RootV2;
import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.program.api.HttpV2Client;
import com.torrelin.griplink.impl.program.templ.GriplinkProgramNodeCmdExtendedContribution;

import java.awt.EventQueue;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GriplinkProgramNodeCheckDeviceContribution extends GriplinkProgramNodeCmdExtendedContribution implements ProgramNodeContribution {
	
	/**
	 * Kept so openView, the keypad callbacks and the fetch thread can update the fields and the
	 * connected-device display.
	 */
	private final GriplinkProgramNodeCheckDeviceView view;
	
	/**
	 * Taken from the user interface API in the constructor and used to build the numeric keypads.
	 */
	private final KeyboardInputFactory keyboardFactory;
	
	
	/**
	 * The prefix for this node's data-model keys, such as "checkdeviceVendorId" and
	 * "checkdeviceProductId", and for the port and socket lookups.
	 */
	private static final String DATA_MODEL_IDENTIFIER = "checkdevice";
	
	
    public GriplinkProgramNodeCheckDeviceContribution(ProgramAPIProvider apiProvider, GriplinkProgramNodeCheckDeviceView view, DataModel model) {
    	super(apiProvider, view, model);
    	//grab keyboard factory
    	keyboardFactory = apiProvider.getUserInterfaceAPI().getUserInteraction().getKeyboardInputFactory();
		  
    	this.view = view;
        // Hands the view a reference back to this contribution, so the view can reach the keyboard
        // helpers and setters.
        this.view.setContribution(this);
    }
    

    @Override
    protected String getPrefix() {
    	// Supplies the base class with the same prefix that this class uses for its own keys.
    	return DATA_MODEL_IDENTIFIER;
    }
    
    
    /**
     * Load stored values into the view
     */
    @Override
    public void openView() {
    	//Load vendor-Id & product-Id
    	view.tefVendorId.setText(String.valueOf(getVendorIdValue(DATA_MODEL_IDENTIFIER)));
    	// An id that was never stored is shown as 0, because the getters default to 0.
    	view.tefProductId.setText(String.valueOf(getProductIdValue(DATA_MODEL_IDENTIFIER)));

    	super.openView();

    	int currentPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
    	// A negative port means no port is assigned, so no fetch is started. Otherwise the fetch
    	// runs in the background and openView returns without waiting for it.
    	if (currentPort >= 0) fetchConnectedDeviceInfo(currentPort);
    }
    

    @Override
    public void closeView() {
    	super.closeView();
    }

    
    /**
     * Title shown in program tree
     */
    @Override
    public String getTitle() {
    	return localResources.getString("NODE.CHECKDEVICE.TITLE");
    }
    

    /**
     * Evaluate definition state
     */
    @Override
    public boolean isDefined() {
		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int vendorId = getVendorIdValue(DATA_MODEL_IDENTIFIER);
		int productId = getProductIdValue(DATA_MODEL_IDENTIFIER);
		// The node counts as defined only when a port of 0 or more is assigned and both ids are
		// positive. A new node, whose ids default to 0, stays undefined; for example, port 2 with
		// vendor id 0 is undefined.
		return assignedPort > -1 && vendorId > 0 && productId > 0;
    }

    
    /**
     * Generate URScript
     */
    @Override
    public void generateScript(ScriptWriter writer) {
		String socketName = getSocketName(DATA_MODEL_IDENTIFIER);

		int assignedPort = getAssignedPort(DATA_MODEL_IDENTIFIER);
		int vendorId = getVendorIdValue(DATA_MODEL_IDENTIFIER);
		int productId = getProductIdValue(DATA_MODEL_IDENTIFIER);

		// For example, port 1, vendor 10, product 20 and socket s produce the line
		// GL_DEVASSERT(1,10,20,"s"). Locale.US keeps the number format the same on every robot.
		writer.appendLine(String.format(Locale.US, 
				"GL_DEVASSERT(%d,%d,%d,\"%s\")", 
				assignedPort, vendorId, productId, socketName));
    }

    
    //##########################################################################
    //								Data Model Functions 
    //##########################################################################

    public int getVendorIdValue(String prefix) {
    	//grab vendor-id from data model
    	final String key = String.format("%sVendorId", prefix);
    	// Returns the stored int, or 0 when the key was never set.
    	return Integer.valueOf(dataModel.get(key, 0));
    }
    
    public void setVendorIdValue(String prefix, final int id) {
    	//write vendor-id to data model
    	final String key = String.format("%sVendorId", prefix);
    	
    	// The write goes through the undo/redo manager, so the change is recorded as one undoable
    	// step.
    	programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, id);
			}
		});
    }

    
    public int getProductIdValue(String prefix) {
    	//grab product-id from data model
    	final String key = String.format("%sProductId", prefix);
    	// Returns the stored int, or 0 when the key was never set.
    	return Integer.valueOf(dataModel.get(key, 0));
    }
    
    public void setProductIdValue(String prefix, final int id) {
    	//write product-id to data model
    	final String key = String.format("%sProductId", prefix);
    	
    	// The write is recorded through the undo/redo manager, in the same way as for the vendor
    	// id.
    	programAPI.getUndoRedoManager().recordChanges(new UndoableChanges() {
			@Override
			public void executeChanges() {
				dataModel.set(key, id);
			}
		});
    }
    

    //##########################################################################
    //						        Keyboard Input Functions
    //##########################################################################

    
	public KeyboardNumberInput<Integer> keyboardInitPositiveInteger(int initialValue) {
		// The keypad accepts only positive integers and opens showing initialValue.
		KeyboardNumberInput<Integer> keyboardInput = keyboardFactory.createPositiveIntegerKeypadInput();
		keyboardInput.setInitialValue(initialValue);
		
		return keyboardInput;
	}
	
	
    /**
     * Builds the callback for an id field. When the user confirms, it parses the field's
     * "type#index" name and chooses the vendor or product branch by type. A valid value updates
     * both the field and the data model. A rejected value puts the stored value back into the
     * field and shows a message.
     */
    public KeyboardInputCallback<Integer> keyboardICbTextfieldInteger(final JTextField tefCallback) {
    	return new KeyboardInputCallback<Integer>() {
            @Override
            public void onOk(Integer inputVal) {
            	int elementIdx = -1;
        		String elementType = "---", elementName = "---";
        		
            	elementName = tefCallback.getName();

        		try {
        			elementType = elementName.split("#")[0];
        			elementIdx = Integer.valueOf(elementName.split("#")[1]);		
        		}
        		
        		catch (Exception exc) {
        			GriplinkLog.logException(exc, "Failed to get element type and/or index");
        			return;
        		}
        		

        		// The index is only checked here; its value is not used afterwards.
        		if (elementIdx < 0) {
        			GriplinkLog.error(String.format("[CheckDevice][View] KeyboardInput event handler: Element index %d out of range", elementIdx));
        			return;
        		}
        		
        		
        		if (elementType.equals("tefVendorId")) {
        			// A value of 0 is accepted and stored here, but isDefined still treats the
        			// node as undefined until the id is positive.
        			if (inputVal >= 0) {
        				tefCallback.setText(String.format("%d", inputVal));
        				setVendorIdValue(DATA_MODEL_IDENTIFIER, inputVal);
        			}
        			
        			else {
        				try {
        					tefCallback.setText(String.valueOf(getVendorIdValue(DATA_MODEL_IDENTIFIER)));
        				}
        				
        				catch (NumberFormatException exc) {
        					tefCallback.setText("");
        				}
        				
        				// The message dialog is queued on the event thread, so it appears after
        				// this callback has returned.
        				EventQueue.invokeLater(new Runnable() {
        					@Override
        					public void run() {
        						JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_VENDOR_ID.TEXT"));
        					}
        				});
        			}
        		}
        		
        		
        		else if (elementType.equals("tefProductId")) {
        			// As with the vendor id, 0 is stored but leaves the node undefined.
        			if (inputVal >= 0) {
        				tefCallback.setText(String.format("%d", inputVal));
        				setProductIdValue(DATA_MODEL_IDENTIFIER, inputVal);
        			}
        			
        			else {
        				try {
        					tefCallback.setText(String.valueOf(getProductIdValue(DATA_MODEL_IDENTIFIER)));	        					
        				}
        				
        				catch (NumberFormatException exc) {
        					tefCallback.setText("");
        				}
        				
        				// The dialog is deferred to the event thread, as in the vendor branch.
        				EventQueue.invokeLater(new Runnable() {
        					@Override
        					public void run() {
        						JOptionPane.showMessageDialog(null, localResources.getString("MESSAGES.INVALID_PRODUCT_ID.TEXT"));
        					}
        				});
        			}
        		}
        		
        		
        		else GriplinkLog.error(String.format("[CheckDevice][View] KeyboardInput event handler: Unhandled element type '%s'", elementType));
        		
        		
            }
    	};
    }
    
    
    /**
     * Background-Thread tries to read vendor-Id & product-Id from the currently 
     * connected device and write it back to the view
     * @param port The port whose connected device is queried
     */
    public void fetchConnectedDeviceInfo(final int port) {
    	// The HTTP request runs off the event thread, so the view stays responsive while the
    	// daemon is queried.
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
    			int vid = -1, pid = -1;
    			boolean found = false;
    			
    			try {
    				String address = getDaemonAddress();
    				HttpV2Client client = new HttpV2Client(address);
    				
    				RootV2 root = client.fetchDeviceInfo();
    				
    		        // Each level of the response is null-checked. If any level is missing, the
    		        // loop is skipped and found stays false.
    		        if ((root != null) && (root.ports != null) && (root.ports.items != null)) {
    		        	for (PortItemV2 item : root.ports.items) {
    		        		// The first port item whose id equals the requested port is used.
    		        		if (item.id == port) {
    		        			vid = item.vid; pid = item.pid; found = true;
    		        			break;
    		        		}
    		        	}
    		        }
    			}
    			
    			catch (Exception exc) {
    				// Any failure, whether building the client or making the request, is only
    				// logged. The view then receives the same result as when no device was found.
    				GriplinkLog.warn("[CheckDevice] Failed to fetch connected device info: " + exc.getMessage());
    			}
    			
    			// Both ids are reported as -1 whenever no matching port was found, whether or not
    			// the request succeeded.
    			final int finalVid = found ? vid : -1;
    			final int finalPid = found ? pid : -1;
    			
    			// The view is updated on the event-dispatch thread, because Swing components are
    			// changed there.
    			EventQueue.invokeLater(new Runnable() {
    				public void run() {
    					view.updateConnectedInfo(finalVid, finalPid);
    				}
    			});
    		}
    	});
    	
    	// A daemon thread does not keep the JVM running, and the name identifies the thread in
    	// thread dumps and logs.
    	thread.setDaemon(true);
    	thread.setName("CheckDevice-Fetch");
    	thread.start();
    }
        
}
