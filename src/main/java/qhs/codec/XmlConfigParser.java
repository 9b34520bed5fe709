package qhs.codec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.ShutdownConfig;
import qhs.config.ConfigTool;
import qhs.utils.Tool;

/**
 * 分析Shutdown配置文件：
 * &lt;Config&gt;&lt;Shutdown Enabled="true" Port="端口" PasswordHash="“密码\n”的SHA-256值(64个十六进制数字)"/&gt;&lt;/Config&gt;
 */
public class XmlConfigParser implements ShutdownConfig {

	/**
	 * Stays null until a parse succeeds; a failed parse keeps the previous settings.
	 */
	private Settings settings = null;

	private static class ShutdownSettings implements Settings {
		private final boolean enabled;
		private final int port;
		private final byte[] passwordHash;

		ShutdownSettings(boolean enabled, int port, byte[] passwordHash) {
			this.enabled = enabled;
			this.port = port;
			this.passwordHash = passwordHash;
		}

		@Override
		public boolean isEnabled() { return enabled; }

		@Override
		public int getPort() { return port; }

		@Override
		public byte[] getPasswordHash() { return passwordHash.clone(); }
	}

	/**
	 * 分析配置文件内容；check为真时检查端口与密码hash。
	 */
	@Override
	public void parse(byte[] data, boolean check) throws Exception {
		Document document = ConfigTool.parseConfig(data);
		try {
			Element config = document.getDocumentElement();
			NodeList list = config.getElementsByTagName("Shutdown");
			if (list.getLength() != 1) {
				throw new Exception("需要一个Shutdown元素。");
			}
			Element shutdown = (Element) list.item(0);
			boolean enabled;
			try {
				enabled = ConfigTool.getBooleanValue(Tool.removeWhitespaces(shutdown.getAttribute("Enabled")));
			} catch (Exception e) {
				throw new Exception("Shutdown元素的Enabled属性未说明true值或false值。");
			}
			// A disabled section needs no Port or PasswordHash.
			if (!enabled) {
				settings = new ShutdownSettings(false, 0, new byte[0]);
				return;
			}
			int port;
			try {
				port = Integer.parseInt(Tool.removeWhitespaces(shutdown.getAttribute("Port")));
			} catch (Exception e) {
				throw new Exception("Shutdown元素的Port属性未说明整数值。");
			}
			String hex = Tool.removeWhitespaces(shutdown.getAttribute("PasswordHash"));
			// The range and hex checks run only with check. Without it, an odd-length hex drops
			// its last digit and a non-hex digit makes parseInt throw.
			if (check && (port < 1 || port > 65535)) {
				throw new Exception("Shutdown元素的Port属性说明的端口不在1至65535之间。");
			}
			if (check && !hex.matches("[0-9a-fA-F]{64}")) {
				throw new Exception("Shutdown元素的PasswordHash属性未说明64个十六进制数字。");
			}
			byte[] hash = new byte[hex.length() / 2];
			for (int i = 0; i < hash.length; i++) {
				hash[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			settings = new ShutdownSettings(true, port, hash);
		} finally {
			// Runs on success and on every thrown exception, so the DOM is freed either way.
			ConfigTool.freeChildren(document);
		}
	}

	@Override
	public Settings getSettings() {
		return settings;
	}

}
