package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;

import org.junit.jupiter.api.Test;

/** Drives the mod through the example host, with the mixins applied as the start applies them. */
class HostJobsTest {

    private static String run(String input, String... args) throws Exception {
        return Launch.run(args, input + "\nquit\n");
    }

    @Test
    void modLoadsWithItsMixins() throws Exception {
        String out = run("");
        assertTrue(out.contains("configs [COMMON, CLIENT], renderers 1"), out);
        assertTrue(out.contains("GunModelRenderMixin -> com.tacz.guns.client.model.BedrockGunModel"), out);
        assertTrue(out.contains("ShellPopMixin -> com.tacz.guns.client.resource.GunDisplayInstance"), out);
    }

    @Test
    void localFireSpawnsACasing() throws Exception {
        assertTrue(run("fire\ntick 3").contains("ticked 3: debris 1"));
    }

    @Test
    void realMagazineDropsWithTheGunsAmmoAndIsPickedUp() throws Exception {
        String out = run("config magazines.dropOnReload ALL\nreload\ntick 20\nstatus\ntick 40\nstatus");
        assertTrue(out.contains("trace release REAL"), out);
        assertTrue(out.contains("AmmoCount:30} ammo 30"), out);
        assertTrue(out.contains("gun ammo 0, stored magazine empty, picked up 0"), out);
        assertTrue(out.contains("picked up 1"), out);
    }

    @Test
    void withoutTaczMagazinesTheCosmeticMagazineFalls() throws Exception {
        String out = run("config magazines.cosmeticDrop ALL\nreload\ntick 30", "--no-magazines");
        assertTrue(out.contains("trace release COSMETIC"), out);
        assertTrue(out.contains("ticked 30: debris 1"), out);
    }

    @Test
    void defaultEmptyPolicyKeepsALoadedMagazine() throws Exception {
        String out = run("reload\ntick 30\nstatus", "--no-magazines");
        assertTrue(out.contains("ticked 30: debris 0"), out);
    }

    @Test
    void otherShooterGetsApproximateCasingAndMagazine() throws Exception {
        String out = run("config magazines.cosmeticDrop ALL\nother fire\nother reload\ntick 30", "--no-magazines");
        assertTrue(out.contains("ticked 30: debris 2"), out);
    }

    @Test
    void outOfRangeConfigIsRefusedAndLogoutClearsDebris() throws Exception {
        String out = run("config debris.maxCount 99999\nfire\ntick 2\nlogout");
        assertTrue(out.contains("config refused: debris.maxCount: 99999 is out of range"), out);
        assertTrue(out.contains("logged out: debris 0"), out);
    }

    @Test
    void boltActionCasingWaitsForTheBoltCycle() throws Exception {
        String out = run("gun bolt\nfire\ntick 10\ntick 20");
        assertTrue(out.contains("ticked 10: debris 0"), out);
        assertTrue(out.contains("ticked 20: debris 1"), out);
    }

    @Test
    void revolverDumpsItsSpentCasingsOnReload() throws Exception {
        assertTrue(run("gun revolver\nfire\nfire\nreload\ntick 40").contains("ticked 40: debris 2"));
    }

    @Test
    void meshGunCasingAndMagazineAreDrawnThroughPolyMesh() throws Exception {
        String out = run("gun mesh\nfire\ntick 3\nconfig magazines.cosmeticDrop ALL\nother reload\ntick 30", "--no-magazines");
        assertTrue(out.contains("ticked 3: debris 1, vertices 96"), out);
        assertTrue(out.contains("ticked 30: debris 2, vertices 96"), out);
    }

    @Test
    void taczShellsAreHiddenOnlyWhileConfigured() throws Exception {
        String out = run("fire\nother fire\nstatus\nconfig casings.hideTaczShells false\nfire\nother fire\nstatus");
        assertTrue(out.contains("tacz shells: own 0, other shooter's 0"), out);
        assertTrue(out.contains("tacz shells: own 1, other shooter's 1"), out);
    }

    @Test
    void droppedMagazineSurvivesNbtAndDespawns() throws Exception {
        String out = run("config magazines.dropOnReload ALL\nconfig magazines.despawnTicks 200\nreload\ntick 30\n"
                + "tp 6 64 6 0\nsave\ntick 100\nstatus\ntick 80\nstatus");
        assertTrue(out.contains("saved and loaded"), out);
        assertTrue(out.contains("AmmoCount:30} ammo 30 asleep"), out);
        assertTrue(out.indexOf("magazine entity") == out.lastIndexOf("magazine entity"), out);
    }

    @Test
    void debrisIsCappedExpiresAndSoundsItsImpactsOnlyWhileConfigured() throws Exception {
        String out = run("config debris.maxCount 2\nfire\nfire\nfire\ntick 40\nstatus\nconfig casings.lifetimeTicks 20\n"
                + "config debris.impactSounds false\nlogout\nfire\ntick 20\ntick 2\nstatus");
        assertTrue(out.contains("ticked 40: debris 2"), out);
        assertTrue(out.contains("sounds [minecraft:block.chain.step"), out);
        assertTrue(out.contains("ticked 20: debris 1"), out);
        assertTrue(out.contains("ticked 2: debris 0"), out);
        String[] sounds = out.split("sounds ");
        assertEquals(sounds[1].substring(0, sounds[1].indexOf(']')), sounds[2].substring(0, sounds[2].indexOf(']')));
    }
}
