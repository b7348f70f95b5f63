/*
 * Stand-in of the robot's control software (the host), not the product: it lets the plug-in's code
 * run here. This file: the tool flange's I/O interface and the control of it.
 */
package standin.host;

import com.ur.urcap.api.domain.resource.ControllableResourceModel;
import com.ur.urcap.api.domain.resource.tooliointerface.AnalogInputModeConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.CommunicationInterfaceConfig;
import com.ur.urcap.api.domain.resource.tooliointerface.ToolIOInterface;
import com.ur.urcap.api.domain.resource.tooliointerface.control.AnalogInputModeConfigFactory;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceControlEvent;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceControllable;
import com.ur.urcap.api.domain.resource.tooliointerface.control.ToolIOInterfaceController;

import java.awt.EventQueue;

/**
 * The tool flange's I/O: it keeps the output voltage (0V at first) and the analog input mode
 * (analog input at first, or the communication interface settings it is given), and grants
 * control to whoever asks, on the event thread after the asking call has returned.
 */
final class ToolIO implements ControllableResourceModel, ToolIOInterface, ToolIOInterfaceControllable,
		AnalogInputModeConfigFactory, ToolIOInterfaceControlEvent {

	private volatile OutputVoltage outputVoltage = OutputVoltage.OUTPUT_VOLTAGE_0V;
	private volatile AnalogInputModeConfig inputModeConfig = new AnalogInputModeConfig() {
		@Override
		public ConfigType getConfigType() {
			return ConfigType.ANALOG_INPUT;
		}
	};
	private volatile boolean granted;

	@Override
	public ToolIOInterface getToolIOInterface() {
		return this;
	}

	@Override
	public void requestControl(final ToolIOInterfaceController controller) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				granted = true;
				controller.onControlGranted(ToolIO.this);
			}
		});
	}

	@Override
	public ToolIOInterfaceControllable getControllableResource() {
		return this;
	}

	@Override
	public boolean hasControl() {
		return granted;
	}

	@Override
	public OutputVoltage getOutputVoltage() {
		return outputVoltage;
	}

	@Override
	public void setOutputVoltage(OutputVoltage voltage) {
		this.outputVoltage = voltage;
	}

	@Override
	public AnalogInputModeConfig getAnalogInputModeConfig() {
		return inputModeConfig;
	}

	@Override
	public void setAnalogInputModeConfig(AnalogInputModeConfig config) {
		this.inputModeConfig = config;
	}

	@Override
	public AnalogInputModeConfigFactory getAnalogInputModeConfigFactory() {
		return this;
	}

	@Override
	public CommunicationInterfaceConfig createCommunicationInterfaceConfig(final CommunicationInterfaceConfig.BaudRate baudRate,
			final CommunicationInterfaceConfig.Parity parity, final CommunicationInterfaceConfig.StopBits stopBits,
			final double rxIdleChars, final double txIdleChars) {
		return new CommunicationInterfaceConfig() {
			@Override
			public ConfigType getConfigType() {
				return ConfigType.TOOL_COMMUNICATION_INTERFACE;
			}

			@Override
			public BaudRate getBaudRate() {
				return baudRate;
			}

			@Override
			public Parity getParity() {
				return parity;
			}

			@Override
			public StopBits getStopBits() {
				return stopBits;
			}

			@Override
			public double getRxIdleChars() {
				return rxIdleChars;
			}

			@Override
			public double getTxIdleChars() {
				return txIdleChars;
			}
		};
	}
}
