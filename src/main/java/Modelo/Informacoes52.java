/*
 * Holds the server install's paths, last-backup states and messages, version and ports as one
 * serializable object, whose defaults are derived from the working directory when it is
 * constructed.
 */
package Modelo;

import java.io.Serializable;

/**
 * Settings of the server's installation, kept serialized in bin/conf/servidor.conf. The defaults
 * fit a first start in the install folder "Servidor": backups in its Backup folder and the
 * database under "Mysql Server 5.0" beside it.
 */
public class Informacoes52 implements Serializable {

    /**
     * Must match the value in a saved servidor.conf; a different one makes reading an existing
     * file throw InvalidClassException.
     */
    private static final long serialVersionUID = 52L;

    private String dirArmazenamento = System.getProperty("user.dir").replace('\\', '/') + "/Backup";
    /**
     * Every "/Servidor" in the path is replaced; from a working directory of "C:\SGP\Servidor"
     * this gives "C:/SGP/Mysql Server 5.0/data".
     */
    private String dirBanco = System.getProperty("user.dir").replace('\\', '/').replaceAll("/Servidor", "/Mysql Server 5.0") + "/data";
    private int nrArmazenamento = 10;
    /**
     * Each st field pairs with a msg field, and all four start empty; only these four have
     * setters, so paths, version and ports change only through a saved file.
     */
    private String stUltBakcup = "";
    private String msgUltBackup = "";
    private String stUltBakcupNuvem = "";
    private String msgUltBackupNuvem = "";
    private String versaoProgServidor = "5.2";
    private int portaRmi = 1099;
    private int portaEquipamento = 3000;
    private int portaBanco = 3306;
    private int portaRelogio = 3001;

    public String getDirArmazenamento() {
        return dirArmazenamento;
    }

    public String getDirBanco() {
        return dirBanco;
    }

    public int getNrArmazenamento() {
        return nrArmazenamento;
    }

    public String getStUltBakcup() {
        return stUltBakcup;
    }

    public void setStUltBakcup(String stUltBakcup) {
        this.stUltBakcup = stUltBakcup;
    }

    public String getMsgUltBackup() {
        return msgUltBackup;
    }

    public void setMsgUltBackup(String msgUltBackup) {
        this.msgUltBackup = msgUltBackup;
    }

    public String getStUltBakcupNuvem() {
        return stUltBakcupNuvem;
    }

    public void setStUltBakcupNuvem(String stUltBakcupNuvem) {
        this.stUltBakcupNuvem = stUltBakcupNuvem;
    }

    public String getMsgUltBackupNuvem() {
        return msgUltBackupNuvem;
    }

    public void setMsgUltBackupNuvem(String msgUltBackupNuvem) {
        this.msgUltBackupNuvem = msgUltBackupNuvem;
    }

    public String getVersaoProgServidor() {
        return versaoProgServidor;
    }

    public int getPortaRmi() {
        return portaRmi;
    }

    public int getPortaEquipamento() {
        return portaEquipamento;
    }

    public int getPortaBanco() {
        return portaBanco;
    }

    public int getPortaRelogio() {
        return portaRelogio;
    }
}
