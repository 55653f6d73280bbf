package eu.bridalio.safeq.dbtools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.YBoxConfig;
import lib.dbconf.ConfigurationImpl;
import lib.dbconf.FileConfigStorage;

/**
 * The PostgreSQL that .ci/run starts (PGPORT, user and database safeq), a fresh schema, a
 * configuration folder pointing at it, and child JVMs for the mains that call System.exit.
 */
public final class TestSupport {

	public static final String PORT = System.getenv().getOrDefault("PGPORT", "5432");
	public static final String URL = "jdbc:postgresql://127.0.0.1:" + PORT + "/safeq";

	private TestSupport() {
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "safeq", "safeq");
	}

	/** Drops and recreates the schema of the safeq database. */
	public static void resetSchema() throws Exception {
		String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/safeq-pgsql.sql")), StandardCharsets.UTF_8);
		try (Connection con = connect(); Statement st = con.createStatement()) {
			st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
			st.execute(schema);
		}
	}

	public static void sql(String sql) throws SQLException {
		try (Connection con = connect(); Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	/** The rows of a query, each as its columns joined by '|'. */
	public static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/** A configuration folder with cmldb.conf, cmldb-cluster.conf and a startup.conf of the given lines. */
	public static Path confDir(Path dir, String... startupLines) throws IOException {
		String db = "db_url=" + URL + "\ndb_user=safeq\ndb_password=safeq\n";
		Files.write(dir.resolve("cmldb.conf"), db.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("cmldb-cluster.conf"), db.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("startup.conf"), Arrays.asList(startupLines), StandardCharsets.UTF_8);
		return dir;
	}

	/** Loads the folder's configuration into YBoxConfig of this JVM, as the mains do. */
	public static void loadConfig(Path dir) throws Exception {
		YBoxConfig.setHandlerObject(new ConfigurationImpl());
		YBoxConfig.getHandlerObject().populate(new FileConfigStorage(new String[] { dir + "/cmldb.conf", dir + "/startup.conf" }));
	}

	private static boolean serverStarted;

	/** Starts the server stand-in in this JVM, on the database of the given folder. */
	public static synchronized void startServer(Path conf) throws Exception {
		loadConfig(conf);
		if (!serverStarted) {
			eu.bridalio.safeq.standin.ServerStandIn.start();
			serverStarted = true;
		}
	}

	/** Writes the file with the given lines. */
	public static void write(Path file, String... lines) throws IOException {
		Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	public static class Result {
		public final int code;
		public final String output;

		Result(int code, String output) {
			this.code = code;
			this.output = output;
		}
	}

	/** Runs the main class in a child JVM on the test class path. */
	public static Result runMain(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out;
		try (InputStream in = p.getInputStream()) {
			out = in.readAllBytes();
		}
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("timeout: " + main);
		}
		return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}
}
