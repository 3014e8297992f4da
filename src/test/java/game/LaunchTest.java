package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {
    private Phone phone;

    @Test
    public void startReachesTheMainMenu() throws Exception {
        phone = Phone.start();
        phone.awaitScreen(2);
        assertEquals(0, phone.canvas("selectedIndex"));
    }
}
