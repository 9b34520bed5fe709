package qhs.codec;

import javax.swing.JOptionPane;

import app.core.MessageWriter;

/**
 * Shows messages in an error dialog, falling back to standard output.
 */
public class MessageDialog implements MessageWriter {
	
	@Override
	public void showMessage(String content, String title) {
		// Catching Throwable also covers headless environments; the fallback prints only the
		// content and drops the title.
		try {
			JOptionPane.showMessageDialog(null, content, title, JOptionPane.ERROR_MESSAGE);
		} catch (Throwable exc) {
			System.out.println(content);
		}
	}
	
	@Override
	public void showError(String content) {
		showMessage(content, "错误");
	}
	
}
