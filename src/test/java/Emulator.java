import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * For the tests: MicroEmulator's headless device with record stores in memory (fonts, images,
 * RMS), and the fonts DCDots sets up at start.
 */
final class Emulator {
	static org.microemu.app.Common start() throws Exception {
		org.microemu.app.Headless headless = new org.microemu.app.Headless();
		Field field = headless.getClass().getDeclaredField("emulator");
		field.setAccessible(true);
		org.microemu.app.Common common = (org.microemu.app.Common) field.get(headless);
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
				new org.microemu.app.util.DeviceEntry("Default device", null,
						"org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
		MenuScreen.menuFont = MenuScreen.textFont = new TextFont(Device.getFont(32, 0, 8));
		Menu.setTitleFont(Device.getFont(32, 1, 0));
		Menu.setTextFont(Device.getFont(32, 0, 8));
		return common;
	}
}
