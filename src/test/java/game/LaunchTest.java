package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LaunchTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(2);
        assertEquals(0, phone.canvas("selectedIndex"));
    }
}
