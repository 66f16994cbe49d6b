package Administrador;

import java.io.File;

import storeondrive.StoreOnDrive;

/**
 * Sends one dump to the Drive folder "SGP" in its constructor; isSucesso tells whether it got
 * there.
 */
public class BackupNuvem {

    private boolean sucesso = false;

    public BackupNuvem(Principal principal, File arquivo) {
        try {
            StoreOnDrive sd = new StoreOnDrive("SGP", new File(FileUtils.getDirDriveSGP()));
            sd.uploadFile(sd.findOrCreateFolder("SGP"), arquivo);
            sucesso = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSucesso() {
        return sucesso;
    }
}
