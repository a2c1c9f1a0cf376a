package jp.co.mellerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFailedCopyIsDoneAgainAndAWrittenOneOnlyOnAVersionUp() throws Exception {
		byte[] data = "copied data".getBytes("UTF-8");
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("storage full");
			}
		};

		assertFalse(Util.is2file(context, broken, "data.txt", Context.MODE_PRIVATE, false));
		assertTrue("tried again", Util.is2file(context, new ByteArrayInputStream(data), "data.txt", Context.MODE_PRIVATE, false));
		assertArrayEquals(data, Files.readAllBytes(context.getFileStreamPath("data.txt").toPath()));
		assertFalse("same version", Util.is2file(context, new ByteArrayInputStream(data), "data.txt", Context.MODE_PRIVATE, false));
	}
}
