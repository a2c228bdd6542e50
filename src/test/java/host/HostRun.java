package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Runs operations through the host's part on a copy of a test data file, as the README does.
 */
public class HostRun {

    private final Path dataFile;

    private String output;

    public HostRun(Path dir, String resource) throws IOException {
        // The data file always has this name, so a second HostRun on the same directory starts
        // over from its resource.
        dataFile = dir.resolve("data.json");
        // The resource is read from the classpath root and must exist.
        try (InputStream in = HostRun.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Runs the operation on the bills (stored ids, or a test resource of bills) and returns whether
     * it succeeded; {@link #output()} holds what it printed.
     */
    public boolean run(String entity, String opKey, Class<?> plugIn, String... bills) throws Exception {
        // Argument order: data file, entity, operation key, plug-in class name, then one argument
        // per bill.
        String[] args = new String[4 + bills.length];
        args[0] = dataFile.toString();
        args[1] = entity;
        args[2] = opKey;
        args[3] = plugIn.getName();
        for (int i = 0; i < bills.length; i++) {
            // Relative ".json" names are classpath resources. Absolute paths, as billFile returns,
            // and stored ids pass as they stand.
            boolean resource = bills[i].endsWith(".json") && !new File(bills[i]).isAbsolute();
            args[4 + i] = resource ? HostRun.class.getResource("/" + bills[i]).getPath() : bills[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures what the operation prints so tests can search it.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            return RunOperation.run(args);
        } finally {
            System.setOut(console);
            output = new String(out.toByteArray(), StandardCharsets.UTF_8);
            console.print(output);
        }
    }

    public String output() {
        return output;
    }

    /**
     * The stored row as the data file holds it now, or null.
     */
    public DynamicObject row(String entity, long id) throws IOException {
        // The file is read again on each call, so the row reflects the last operation.
        return HostStore.load(dataFile.toFile()).rows(entity).get(id);
    }

    /**
     * Writes the stored row to a bill file beside the data file, as its form hands it over, and
     * returns the file's path.
     */
    public String billFile(String entity, long id) throws IOException {
        // Named "<entity>-<id>.json" beside the data file, so its path is absolute.
        File file = dataFile.resolveSibling(entity + "-" + id + ".json").toFile();
        new ObjectMapper().writeValue(file, HostStore.toMap(row(entity, id)));
        return file.getPath();
    }

    public HostStore store() throws IOException {
        return HostStore.load(dataFile.toFile());
    }

    /**
     * Asserts the bill's sign status, stamped by the current user (1001) within the last minute.
     */
    public void assertSignStatus(String entity, long id, String signStatus) throws IOException {
        DynamicObject bill = row(entity, id);
        assertEquals(signStatus, bill.getString("signstatus"));
        assertEquals(1001L, bill.getLong("modifier"));
        // The stamp must fall within 60000 ms of now.
        assertTrue(System.currentTimeMillis() - bill.getDate("modifytime").getTime() < 60000L);
    }

    /**
     * The first stored row of the entity whose property equals the value, or null.
     */
    public DynamicObject find(String entity, String property, Object value) throws IOException {
        store();
        return new HRBaseServiceHelper(entity).queryOne(new QFilter[]{new QFilter(property, "=", value)});
    }
}
