/*
 * Example: connects through DriverManager, creates a table, inserts two rows with a
 * PreparedStatement, reads them back and prints them. Argument: the driver's URL.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Example {

	public static void main(String[] args) throws SQLException {
		String url = args.length > 0 ? args[0] : "jdbc:openlink://localhost:5000/UID=postgres/PWD=postgres";
		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate("create temporary table example (id int, name varchar(20))");
			try (PreparedStatement insert = conn.prepareStatement("insert into example values (?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "one");
				insert.executeUpdate();
				insert.setInt(1, 2);
				insert.setString(2, "two");
				insert.executeUpdate();
			}
			try (ResultSet rs = stmt.executeQuery("select id, name from example order by id")) {
				while (rs.next())
					System.out.println(rs.getInt(1) + " " + rs.getString(2));
			}
		}
	}
}
