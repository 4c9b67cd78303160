package mellevex.imsession;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** The shipped schema loads into MariaDB through IMEnv.getDB and creates the tables the code names. */
public class SchemaTest {

    /** Runs the statements of the shipped schema file; it may run again on a loaded database. */
    public static void loadSchema() throws Exception {
        String sql;
        try (InputStream in = SchemaTest.class.getResourceAsStream("/schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement st = IMEnv.getDB().createStatement()) {
            // Comment lines are stripped before splitting on ';', so a ';' in a comment cannot
            // split a statement. The schema must not hold ';' inside string literals.
            for (String stmt : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                // Skips the blank piece after the last ';'.
                if (stmt.trim().length() > 0)
                    st.execute(stmt);
            }
        }
    }

    @Test
    public void schemaLoadsTwiceAndHoldsTheNamedTables() throws Exception {
        loadSchema();
        // The second load checks the schema can be rerun; addUser and the tests' setUp load it
        // before every test.
        loadSchema();
        try (Statement st = IMEnv.getDB().createStatement()) {
            for (String name : new String[] {"STUDYTBL", "OBJECTTBL", "ACCESSTBL", "GROUPSTBL", "TARGETTBL", "ARCHIVETBL"}) {
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + IMEnvBase.getEnv(name));
                // COUNT(*) always yields one row; a missing table fails the query itself.
                assertTrue(name, rs.next());
            }
        }
    }
}
