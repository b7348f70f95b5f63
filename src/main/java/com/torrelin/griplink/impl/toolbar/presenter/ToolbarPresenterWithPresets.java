/*
 * Presents gripper devices from a device service to a Swing toolbar through a callback. A
 * scheduled poll thread reads the service root, builds a sorted snapshot of each device's identity
 * fields, and posts one task to the Swing event thread. That task reports telemetry for every
 * device, reports the device list only when the snapshot differs from the last stored one, and
 * then signals that the poll is done. Preset schema and value loads run on a small worker pool and
 * return their results on the event thread. Device commands are sent one at a time on a separate
 * single-thread executor whose bounded queue drops new commands when it is full.
 */
package com.torrelin.griplink.impl.toolbar.presenter;

import com.torrelin.griplink.impl.common.GriplinkLog;
import com.torrelin.griplink.impl.toolbar.model.DeviceV2;
import com.torrelin.griplink.impl.toolbar.model.PresetSchemaV2;
import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;
import com.torrelin.griplink.impl.toolbar.model.RootV2;
import com.torrelin.griplink.impl.toolbar.service.DeviceServiceV2Extended;
import com.torrelin.griplink.impl.toolbar.state.UiConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class ToolbarPresenterWithPresets {

	/**
	 * Both flags are static final copies, so when a flag is off the print in each debug helper is
	 * never reached.
	 */
	private static final boolean DEBUG_PRESENTER = UiConfig.DEBUG_PRESENTER;
	private static final boolean DEBUG_COMMANDS = UiConfig.DEBUG_COMMANDS;

	private static void dbgP(String s) 
	{ 
		if (DEBUG_PRESENTER) System.out.println(s); 
	}
	
	private static void dbgC(String s) 
	{ 
		if (DEBUG_COMMANDS) System.out.println(s); 
	}

	private final DeviceServiceV2Extended service;

	private ToolbarPresenterCallback callback;

	private ScheduledExecutorService scheduler;
	private volatile boolean isRunning = false;


	/**
	 * This pool runs the preset loads. It has two fixed daemon threads and room for eight waiting
	 * tasks; when all of them are taken, DiscardOldestPolicy drops the oldest waiting load so the
	 * newest request is still queued. After shutdown, new submits are silently discarded.
	 */
	private final ExecutorService worker =
			new ThreadPoolExecutor(
					2,
					2,
					60L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(8),
					new ThreadFactory() {
						@Override public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "GRIPLINK-PresetWorker");
							t.setDaemon(true);
							return t;
						}
					},
					new ThreadPoolExecutor.DiscardOldestPolicy()
					);


	// Command worker: single thread, bounded FIFO queue, drops incoming commands if full
	private final ThreadPoolExecutor commandWorker =
			new ThreadPoolExecutor(
					1,                   // corePoolSize
					1,                   // maximumPoolSize
					60L, TimeUnit.SECONDS, // keepAliveTime
					new LinkedBlockingQueue<Runnable>(MAX_COMMAND_QUEUE_SIZE), // bounded queue
					new ThreadFactory() {
						// Daemon threads mean a pending command never keeps the JVM alive on exit.
						@Override 
						public Thread newThread(Runnable cmdrunnable) {
							Thread cmdthread = new Thread(cmdrunnable, "GRIPLINK-CommandWorker");
							cmdthread.setDaemon(true);
							return cmdthread;
						}
					},
					new ThreadPoolExecutor.DiscardPolicy() // <<< DROP incoming commands when full
					);

	// Limiting command queue size
	private static final int MAX_COMMAND_QUEUE_SIZE = 5;

	/**
	 * The queue size does not count the command currently running. With a capacity of five, up to
	 * six commands can be in flight before the next submit is silently dropped.
	 */
	public boolean isCommandQueueFull() {
		return commandWorker.getQueue().size() >= MAX_COMMAND_QUEUE_SIZE;
	}

	public int getCommandQueueSize() {
		return commandWorker.getQueue().size();
	}



	// Snapshot used to detect "structural change" in device list
	private List<DeviceSnapshot> lastSnap = Collections.<DeviceSnapshot>emptyList();

	// ---------------------------------------------------------------------------
	// LIGHT SNAPSHOT FOR CHANGE DETECTION
	// ---------------------------------------------------------------------------
	private static final class DeviceSnapshot {
		/**
		 * A snapshot compares the device fields listed below and no telemetry fields, so force or
		 * position changes alone never count as a change to the list.
		 */
		final int id;
		final String type;
		final int cmdCount;
		final boolean invalid;
		final Integer vid, pid;

		DeviceSnapshot(DeviceV2 d) {
			DeviceV2.GripperDeviceV2 gd = null;
			// A device whose getDevice() fails or returns null is recorded with no type and zero
			// commands, and is marked invalid below.
			try { gd = d.getDevice(); } catch (Throwable ignored) {gd = null; }
			this.id = d.getId();
			this.type = (gd != null) ? gd.model : null;
			this.cmdCount = (gd != null && gd.commands != null) ? gd.commands.size() : 0;

			boolean inv;
			if (gd == null) {
				inv = true;
			}
			else {
				String st = gd.state;
				// The state is trimmed and compared without regard to case, so " ds_invalid "
				// counts as invalid, while a null state counts as valid.
				inv = st != null && "DS_INVALID".equalsIgnoreCase(st.trim());
			}
			this.invalid = inv;

			this.vid = d.getVid();
			this.pid = d.getPid();
		}

		/**
		 * This is a null-tolerant equality check: two nulls are equal, and null never equals a
		 * non-null value.
		 */
		private static boolean eq(Object a, Object b) {
			return (a == b) || (a != null && a.equals(b));
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof DeviceSnapshot)) return false;
			DeviceSnapshot x = (DeviceSnapshot) o;
			return id == x.id
					&& cmdCount == x.cmdCount
					&& invalid == x.invalid
					&& eq(type, x.type)
					&& eq(vid, x.vid)
					&& eq(pid, x.pid);
		}

		/**
		 * The hash combines the same six fields that equals compares, which keeps equal snapshots
		 * hashing alike.
		 */
		@Override public int hashCode() {
			int r = id;
			r = 31 * r + (type == null ? 0 : type.hashCode());
			r = 31 * r + cmdCount;
			r = 31 * r + (invalid ? 1 : 0);
			r = 31 * r + (vid == null ? 0 : vid.hashCode());
			r = 31 * r + (pid == null ? 0 : pid.hashCode());
			return r;
		}
	}

	/**
	 * A null list yields an empty snapshot list, which is equal to the initial empty lastSnap. A
	 * poll that finds no devices at all therefore does not trigger a list update.
	 */
	private static List<DeviceSnapshot> snap(List<DeviceV2> devs) {
		ArrayList<DeviceSnapshot> list = new ArrayList<DeviceSnapshot>(devs != null ? devs.size() : 0);
		if (devs != null) {
			for (int i = 0; i < devs.size(); i++) {
				list.add(new DeviceSnapshot(devs.get(i)));
			}
		}
		// Sorting by id makes the comparison ignore the order in which the service returns
		// devices; List.equals then compares the snapshots element by element.
		Collections.sort(list, new Comparator<DeviceSnapshot>() {
			@Override public int compare(DeviceSnapshot a, DeviceSnapshot b) { return a.id - b.id; }
		});
		return list;
	}

	public ToolbarPresenterWithPresets(DeviceServiceV2Extended service) {
		this.service = service;
	}

	public void setCallback(ToolbarPresenterCallback callback) {
		this.callback = callback;
	}

	
	// ---------------------------------------------------------------------------
	// POLLING CONTROL
	// ---------------------------------------------------------------------------
	
	// materialize safe snapshot of devices (returns empty array if null)

	public Object[] getDevicesSnapshot() {
		// Any failure, a null root or a null device list all return an empty array, so callers
		// cannot tell an error from having no devices.
		try {
			RootV2 root = service.getRoot();
			if (root == null) return new Object[0];
			List<DeviceV2> devices = root.getDevices();
			if (devices == null || devices.isEmpty()) return new Object[0];
			return devices.toArray(new Object[0]);
		} catch (Throwable t) {
			return new Object[0];
		}
	}

	/**
	 * Calling start again while running does nothing. After stop, start creates a new scheduler,
	 * because stop clears the field.
	 */
	public void start() {
		if (isRunning) {
			dbgP("[Presenter] start() called but presenter already running");
			return;
		}

		dbgP("[Presenter] Starting presenter...");
		isRunning = true;

		scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "GL-PresenterPoll");
				t.setDaemon(true);
				return t;
			}
		});

		// With a fixed delay, the next poll starts only the polling period after the previous one
		// ends, so slow service calls never overlap. The catch keeps one failed poll from stopping
		// all later polls.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					pollDevices();
				}
				catch (Throwable t) {
					GriplinkLog.debug("[PRESENTER] Exception in scheduled poll: " + t.getMessage());
				}
			}
		}, 0L, UiConfig.POLL_PERIOD_MS, TimeUnit.MILLISECONDS); // poll immediately, then every 100ms
	}


	public void stop() {
		if (!isRunning) {
			dbgP("[Presenter] stop() called but presenter not running");
			return;
		}

		dbgP("[Presenter] Stopping presenter...");
		isRunning = false;

		if (scheduler != null) {
			final ScheduledExecutorService finalScheduler = scheduler;
			// The field is cleared before the shutdown thread runs, so a start() that follows
			// right away builds its own scheduler.
			scheduler = null;

			// Shutdown in background to avoid blocking the caller
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// shutdownNow interrupts a poll that is in progress. The wait of up to
						// five seconds happens on this helper thread, not on the caller's.
						finalScheduler.shutdownNow();
						if (!finalScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
							dbgP("[Presenter] Scheduler did not terminate within 5 seconds");
						}
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						dbgP("[Presenter] Scheduler shutdown interrupted");
					}
				}
			}, "PresenterShutdown").start();
		}
	}


	/**
	 * close also shuts down both worker pools, which stop() leaves running. After close, preset
	 * requests and commands are silently discarded.
	 */
	public void close() {
		stop();
		try {
			worker.shutdownNow();
			commandWorker.shutdownNow();
		}
		catch (Throwable ignore) { /* no-op */ }
	}

	// ---------------------------------------------------------------------------
	// POLLING
	// ---------------------------------------------------------------------------

	private void pollDevices() {
		// Always poll and report telemetry, but only notify device list if it structurally changed
		try {
			RootV2 root = service.getRoot();
			// A null root ends the poll without any callback, not even onPollCompleted.
			if (root == null) return;

			List<DeviceV2> devicesList = root.getDevices();

			// The array is built here on the poll thread, and the event-thread task reads this
			// copy.
			Object[] devicesArray = (devicesList == null)
					? new Object[0]
							: devicesList.toArray(new Object[0]);

			List<DeviceSnapshot> nowSnap = snap(devicesList == null
					? Collections.<DeviceV2>emptyList()
							: devicesList);

			// lastSnap is written only in the event-thread task below, so this comparison uses the
			// snapshot that was last delivered to the callback.
			final boolean shouldUpdateDevices = !nowSnap.equals(lastSnap);

			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					try {
						// Returning early here also skips storing the snapshot, so a callback set
						// later still receives the first device list.
						if (callback == null) return;

						// ALWAYS update telemetry
						for (int i = 0; i < devicesArray.length; i++) {
							Object o = devicesArray[i];
							if (!(o instanceof DeviceV2)) continue;
							DeviceV2 d = (DeviceV2) o;

							String status = d.getStatus();
							double force = d.getCurrentForce();
							double speed = d.getCurrentSpeed();
							double pos = d.getCurrentPosition();

							// The value -1.0 tells the callback that no condition is available.
							// Valid readings are clamped to 0–100, so 120.5 is sent as 100.0 and
							// -3 is sent as 0.0.
							double condition = -1.0;
							try {
								if (d.isConditionValid()) {
									Double cv = d.getConditionPercent();
									if (cv != null) {
										double val = cv.doubleValue();
										if (val < 0.0) val = 0.0;
										if (val > 100.0) val = 100.0;
										condition = val;
									}
								}
							}
							catch (Throwable ignored) { condition = -1.0; }

							// Each call to the callback is guarded on its own, so a failure on one
							// device does not stop telemetry for the others.
							try {
								callback.onDeviceTelemetry(
										d.getId(),
										status,
										force,
										speed,
										pos,
										condition,
										d
										);
							}
							catch (Throwable ignored) { }
						}

						// POSSIBLY update devices list
						if (shouldUpdateDevices) {
							// The list update and the first-device selection run only when the
							// snapshot has changed, and only after the telemetry for this poll has
							// been delivered.
							try {
								callback.onDevicesUpdated(devicesArray);
							}
							catch (Throwable ignored) { }

							// auto-select first device if we have at least one device
							if (devicesArray.length > 0) {
								try {
									callback.forceSelectFirstDevice(devicesArray);
								}
								catch (Throwable ignored) { }
							}

							// store the new snapshot after notifying the callback
							lastSnap = nowSnap;
						}

						// ALWAYS call onPollCompleted
						try {
							callback.onPollCompleted(devicesArray);
						}
						catch (Throwable ignored) { }

					}
					catch (Throwable ignored) { }
				}
			});

		}


		catch (Exception e) {
			// Only Exception subclasses end up here. Other Throwables reach the scheduled task's
			// catch and are only logged there.
			GriplinkLog.debug("[PRESENTER] Polling error (device disconnected): " + e.getMessage());
			// Posted to the EDT like the other poll callbacks.
			if (callback != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						callback.onError("Polling error: " + e.getMessage());
					}
				});
			}
		}
	}



	// ---------------------------------------------------------------------------
	// PRESET VALUES
	// ---------------------------------------------------------------------------

	public PresetValuesV2 getPresetValues(int deviceId, int presetIndex) throws Exception {
		// This runs synchronously on the caller's thread and makes two service calls: one to
		// confirm the device exists, and one to fetch the preset.
		if (service == null) {
			throw new IllegalStateException("Service not initialized");
		}

		RootV2 root = service.getRoot(); // single call, getDevices() used below

		if (root == null) {
			throw new Exception("Root is null");
		}

		List<DeviceV2> devicesList = root.getDevices();

		if (devicesList == null || devicesList.isEmpty()) {
			throw new Exception("No devices found");
		}

		// The device is matched by unboxed id. When two devices share an id, the first one in the
		// list is used.
		Object[] deviceArray = devicesList.toArray(new Object[0]);

		DeviceV2 targetDevice = null;
		for (int i = 0; i < deviceArray.length; i++) {
			Object obj = deviceArray[i];

			if (!(obj instanceof DeviceV2)) continue;

			DeviceV2 dev = (DeviceV2) obj;

			if (dev.getId().intValue() == deviceId) {
				targetDevice = dev;
				break;
			}
		}

		if (targetDevice == null) {
			throw new Exception("Device not found: " + deviceId);
		}

		// The device lookup only checks that the device exists; the fetch itself goes to the
		// service by id.
		PresetValuesV2 presetValues = service.getPresetValues(deviceId, presetIndex);

		if (presetValues == null) {
			throw new Exception("Preset not found: " + presetIndex);
		}

		return presetValues;
	}



	// ---------------------------------------------------------------------------
	// preset schema and values loading
	// ---------------------------------------------------------------------------

	public void requestPresetSchemaAsync(int deviceId) {
        // With no service or no callback, the request is dropped without running the task or
        // calling onError.
        if (service == null) {
            return;  
        }
        
        if (callback == null) {
            return;  
        }
        
        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final PresetSchemaV2 schema = service.getPresetSchema(deviceId);
                    
                    // A null schema produces no callback of any kind, so the caller hears nothing
                    // back.
                    if (schema != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPresetSchemaLoaded(deviceId, schema);
                            }
                        });
                    }
                } catch (final Exception e) {
                	
                	GriplinkLog.error("[PRESENTER] Error loading preset schema: " + e.getMessage());
                	
                    if (callback != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError("Preset schema error: " + e.getMessage());
                            }
                        });
                    }
                }
            }
	    
        });
    }

    
    
    public void requestPresetValuesAsync(int deviceId, int presetIndex) {
        if (service == null) {
            return;  
        }
        
        if (callback == null) {
            return;  
        }
        
        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final PresetValuesV2 values = service.getPresetValues(deviceId, presetIndex);
                    // As with the schema load, a null result is reported neither as loaded nor as
                    // an error.
                    if (values != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPresetValuesLoaded(deviceId, values);
                            }
                        });
                    }
                } catch (final Exception e) {
                	
                	GriplinkLog.error("[PRESENTER] Error loading preset values: " + e.getMessage());
                	
                    if (callback != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError("Preset values error: " + e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }
	
	/**
	 * Commands run in submission order on one thread. A submit made while the queue holds five
	 * commands is dropped without a log message or an error callback.
	 */
	public void sendCommand(int deviceId, String command, Object params) {
		if (service == null) {
		    GriplinkLog.error("[Presenter] Cannot send command: service not initialized");
			return;
		}

		commandWorker.submit(new Runnable() {
			@Override public void run() {
				try {
					dbgC("[Presenter] Sending command: " + command + " to device: " + deviceId);

					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> paramMap = null;

					// A Map is copied into a LinkedHashMap, which keeps its entry order and keeps
					// later changes by the caller out of the command. A null value becomes an
					// empty map.
					if (params != null && params instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> cast = (Map<String, Object>) params;
						paramMap = new LinkedHashMap<String, Object>(cast);
					}
					else if (params == null) {
						paramMap = new LinkedHashMap<String, Object>();
					}

					service.sendCommand(deviceId, command, paramMap);

					dbgC("[Presenter] Command sent successfully: " + command);
				}
				catch (final Exception exception) {
					// Failures are only logged; the callback is never told that a command failed.
					GriplinkLog.error("[Presenter] command failed:" + command + "-" + exception.getMessage());
				}
			}
		});
	}

}
