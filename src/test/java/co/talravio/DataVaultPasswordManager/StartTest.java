package co.talravio.DataVaultPasswordManager;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallOpensSetup() {
		follow(launch(), SetupActivity.class);
	}

	@Test
	public void setupFillsTheSampleVault() throws Exception {
		MainTabletActivity main = setupVault();
		assertTrue(main.getMasterFragment().getListView().getAdapter().getCount() >= 8);
	}
}
