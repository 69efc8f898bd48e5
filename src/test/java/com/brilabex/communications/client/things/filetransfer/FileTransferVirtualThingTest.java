/*
 * Builds a tree under a temporary root and mounts its docs and logs directories on a
 * FileTransferVirtualThing named FTV. The thing is bound to a StubCalls client once for the class.
 * Each test calls FTV over the server's HTTP side and checks either the result table or the HTTP
 * status. Files left in logs by one test stay for the others. Browsing tests use a name mask or
 * directory-only listings, so those leftovers do not change their results.
 */
package com.brilabex.communications.client.things.filetransfer;

import static com.brilabex.communications.client.things.StubCalls.column;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.things.StubCalls;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file services of a FileTransferVirtualThing with the virtual directories docs and logs, as
 * the server calls them; one server and one client serve all tests.
 */
public class FileTransferVirtualThingTest {

	@TempDir
	static Path root;
	private static StubCalls calls;

	@BeforeAll
	static void start() throws Exception {
		// docs/sub/deep gives GetDirectoryStructure three levels under docs, while logs starts
		// empty.
		Files.createDirectories(root.resolve("docs/sub/deep"));
		Files.createDirectories(root.resolve("logs"));
		Files.write(root.resolve("docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		Files.write(root.resolve("docs/b.log"), "log".getBytes(StandardCharsets.UTF_8));
		calls = new StubCalls().connect();
		FileTransferVirtualThing thing = new FileTransferVirtualThing("FTV", "files", calls.client);
		thing.addVirtualDirectory("docs", root.resolve("docs").toString());
		thing.addVirtualDirectory("logs", root.resolve("logs").toString());
		calls.client.bindThing(thing);
	}

	@AfterAll
	static void stop() throws Exception {
		calls.stop();
	}

	/**
	 * Binary parameters travel as Base64 strings in the JSON body.
	 */
	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static String base64(String text) {
		return base64(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void browsesListsAndDescribesFiles() throws Exception {
		// The root lists the virtual directory names, not host paths.
		assertEquals(Arrays.asList("docs", "logs"), column(calls.call("FTV", "BrowseDirectory", "path", "/"), "name"));
		// nameMask is used as a regular expression, so b.log is left out.
		assertEquals(Arrays.asList("a.txt"), column(calls.call("FTV", "ListFiles", "path", "/docs", "nameMask", ".*\\.txt"), "name"));
		assertEquals(Arrays.asList("sub"), column(calls.call("FTV", "ListDirectories", "path", "/docs"), "name"));
		// Paths are virtual and start at /. column sorts them, so the order here is alphabetical.
		assertEquals(Arrays.asList("/", "/docs", "/docs/sub", "/docs/sub/deep", "/logs"), column(calls.call("FTV", "GetDirectoryStructure"), "path"));

		ValueCollection info = calls.call("FTV", "GetFileInfo", "path", "/docs/a.txt").getFirstRow();
		// Size 5 is the byte count of hello. The value goes through Number because the JSON round
		// trip may give an Integer or a Long.
		assertEquals(Arrays.asList("a.txt", 5L), Arrays.asList(info.getValue("name"), ((Number)info.getValue("size")).longValue()));
		assertEquals("5d41402abc4b2a76b9719d911017c592", calls.call("FTV", "GetFileChecksum", "path", "/docs/a.txt").getFirstRow().getValue("result"));

		ValueCollection transfer = calls.call("FTV", "GetTransferInfo").getFirstRow();
		// The thing's defaults as the test fixes them: 65536-byte blocks, a maximum file size of
		// 1024000000 bytes and no staging directory.
		assertEquals(65536, ((Number)transfer.getValue("blockSize")).intValue());
		assertEquals(1024000000L, ((Number)transfer.getValue("maxFileSize")).longValue());
		assertNull(transfer.getValue("stagingDir"));
	}

	@Test
	public void writesReadsMovesAndDeletesFiles() throws Exception {
		// Creating a file answers an empty table.
		assertEquals(0, calls.call("FTV", "CreateBinaryFile", "path", "/logs/c.bin", "data", base64("0123456789"), "overwrite", true).getRowCount());
		// AB written at offset 4 replaces 45, and the append then adds XY at the end: 0123456789
		// becomes 0123AB6789XY.
		calls.call("FTV", "WriteToBinaryFile", "path", "/logs/c.bin", "offset", 4, "data", base64("AB"));
		calls.call("FTV", "AppendToBinaryFile", "path", "/logs/c.bin", "data", base64("XY"));
		assertEquals("0123AB6789XY", Files.readString(root.resolve("logs/c.bin")));
		// Without overwrite a new file is created and an existing one is refused unchanged.
		calls.call("FTV", "CreateBinaryFile", "path", "/logs/d.bin", "data", base64("new"), "overwrite", false);
		assertEquals(StatusCode.STATUS_INTERNAL_ERROR.httpCode(), calls.status("FTV", "CreateBinaryFile", "path", "/logs/d.bin", "data", base64("xx"), "overwrite", false));
		assertEquals("new", Files.readString(root.resolve("logs/d.bin")));

		// 64 KiB each way: more than one message part.
		byte[] large = new byte[65536];
		// A fixed seed makes the data the same on every run.
		new Random(4).nextBytes(large);
		calls.call("FTV", "CreateBinaryFile", "path", "/logs/large.bin", "data", base64(large), "overwrite", true);
		// Reading all 65536 bytes from offset 0 reaches the end of the file, so count is 65536 and
		// eof is true.
		ValueCollection read = calls.call("FTV", "ReadFromBinaryFile", "path", "/logs/large.bin", "offset", 0, "count", 65536).getFirstRow();
		assertEquals(Arrays.asList(65536, true), Arrays.asList(read.getValue("count"), read.getValue("eof")));
		assertArrayEquals(large, (byte[])read.getValue("data"));

		// The move crosses from logs to docs, and the source no longer exists afterward.
		calls.call("FTV", "MoveFile", "sourcePath", "/logs/c.bin", "targetPath", "/docs/moved.bin", "overwrite", false);
		File moved = root.resolve("docs/moved.bin").toFile();
		assertTrue(moved.isFile() && !root.resolve("logs/c.bin").toFile().exists());
		// A missing source is refused, and the target it would have replaced stays.
		assertEquals(StatusCode.STATUS_NOT_FOUND.httpCode(), calls.status("FTV", "MoveFile", "sourcePath", "/logs/c.bin", "targetPath", "/docs/moved.bin", "overwrite", true));
		assertTrue(moved.isFile());
		calls.call("FTV", "DeleteFile", "path", "/docs/moved.bin");
		assertFalse(moved.exists());

		// A one-row job table with transferId and message, sent in its JSON form.
		ValueCollection job = new ValueCollection();
		job.put("transferId", new StringPrimitive("t1"));
		job.put("message", new StringPrimitive("done"));
		JSONObject table = new JSONObject(JSONUtilities.writeInfoTableToString(job.toInfoTable()));
		// Start, complete and cancel only need to answer 200, which call asserts.
		calls.call("FTV", "StartFileTransfer", "tid", "t1", "path", "/logs/large.bin", "mode", "read");
		calls.call("FTV", "CompleteFileTransfer", "job", table);
		calls.call("FTV", "CancelFileTransfer", "job", table);
	}

	@Test
	public void answersTheStatusOfRefusedRequests() throws Exception {
		// A path containing .. is refused as not acceptable, even though it would resolve inside
		// docs.
		assertEquals(StatusCode.STATUS_NOT_ACCEPTABLE.httpCode(), calls.status("FTV", "GetFileInfo", "path", "/docs/../docs/a.txt"));
		assertEquals(StatusCode.STATUS_NOT_FOUND.httpCode(), calls.status("FTV", "GetFileInfo", "path", "/docs/none.txt"));
		// ValidateFileTransfer answers not implemented.
		assertEquals(StatusCode.STATUS_NOT_IMPLEMENTED.httpCode(), calls.status("FTV", "ValidateFileTransfer", "sid", "s"));
		// Any other exception of a service: a directory is not deleted.
		assertEquals(StatusCode.STATUS_INTERNAL_ERROR.httpCode(), calls.status("FTV", "DeleteFile", "path", "/docs/sub"));
	}
}
