/*
 * Tests that validaRegistroToken.valida accepts a matching hash, user and access id only once,
 * setting UTAC_ACTIVO to "N", and refuses mismatches with "La sesión expiró". Each test gets a
 * fresh in-memory H2 database seeded with one active row.
 */
package login;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.Test;

public class validaRegistroTokenTest {

    private Connection con;
    private String url;
    private final validaRegistroToken token = new validaRegistroToken();

    @Before
    public void setUp() throws Exception {
        // nanoTime gives each test its own database name, so rows do not carry over between tests.
        url = "jdbc:h2:mem:" + System.nanoTime();
        con = DriverManager.getConnection(url + ";INIT=RUNSCRIPT FROM 'classpath:utaccesos.sql'");
        con.createStatement().execute("INSERT INTO UTILERIAS.UTACCESOS VALUES (7,'ana','h1','S','menu')");
    }

    private void expectExpired(String hash, String usuario, String utac) {
        Exception e = assertThrows(Exception.class, () -> token.valida(con, hash, usuario, utac));
        assertEquals("La sesión expiró", e.getMessage());
    }

    @Test
    public void validTokenIsUsedOnce() throws Exception {
        Connection first = DriverManager.getConnection(url);
        first.setAutoCommit(false);
        token.valida(first, "h1", "ana", "7");
        // The racing call uses con while first's update is still uncommitted, and it must end as
        // expired.
        CompletableFuture<Void> racing = CompletableFuture.runAsync(() -> expectExpired("h1", "ana", "7"));
        // The sleep gives the racing call time to reach the database before the commit.
        Thread.sleep(300);
        first.commit();
        racing.join();
        ResultSet rs = con.createStatement().executeQuery("SELECT UTAC_ACTIVO FROM UTILERIAS.UTACCESOS");
        rs.next();
        assertEquals("N", rs.getString(1));
        // valida leaves the caller's connection open.
        assertFalse(first.isClosed());
        expectExpired("h1", "ana", "7");
    }

    @Test
    public void wrongDataIsRefusedAndTokenStaysUsable() throws Exception {
        expectExpired("h1", "eva", "7");
        expectExpired("h2", "ana", "7");
        expectExpired("h1", "ana", "8");
        // A non-numeric access id raises NumberFormatException rather than the expiry message.
        assertThrows(NumberFormatException.class, () -> token.valida(con, "h1", "ana", "x"));
        // The token still validates here, so none of the refused attempts deactivated it.
        token.valida(con, "h1", "ana", "7");
    }
}
