/*
 * Runs a database dump on its own thread as soon as an instance is built. run picks a storage
 * directory: the configured one if it exists and is writable, else a fixed fallback, creating
 * either if missing. It then calls a batch script with mysqldump to write a timestamped .bkp file
 * and treats the dump as successful only if that file is larger than 10 KB. Results go into the
 * shared Informacoes52 status and message fields, a cloud copy is tried through BackupNuvem when a
 * drive login exists, and apagaBackupAnteriores prunes older dumps. Both status text files are
 * then rewritten from those fields and the backup buttons are re-enabled.
 */
package Administrador;

import Modelo.Informacoes52;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import storeondrive.StoreOnDrive;

public class RealizarBackup extends Thread {

    private Principal principal;
    private boolean rodando;

    public RealizarBackup(Principal principal, boolean rodando) {
        this.principal = principal;
        this.rodando = rodando;
        // Both fields are assigned before start, so run always sees them set; the caller does not
        // need to start the thread itself.
        this.start();
    }

    @Override
    public void run() {

        try {
            Informacoes52 informacoes = principal.getInformacoes();
            String diretorioArmazenamento = "";
            // Stays false unless a branch below settles on a directory; when it stays false, only
            // the status files are rewritten and the buttons re-enabled.
            boolean podeExecutar = false;

            // If the configured directory exists but cannot be written, the backup is abandoned
            // without trying the fallback; the fallback is used only when the configured directory
            // is missing and cannot be created.
            if (new File(informacoes.getDirArmazenamento()).exists()) {
                if (new File(informacoes.getDirArmazenamento()).canWrite()) {
                    diretorioArmazenamento = informacoes.getDirArmazenamento();
                    podeExecutar = true;
                } else {
                    // Status "0" marks failure; it is written as the first character of the status
                    // file, directly before the message.
                    informacoes.setStUltBakcup("0");
                    informacoes.setMsgUltBackup("ATENÇÃO! Não foi possível realizar o último backup às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " devido a falta de permissões de escrita no diretório configurado para armazenar os backups");
                }
            } else if (new File(informacoes.getDirArmazenamento()).mkdir()) {
                diretorioArmazenamento = informacoes.getDirArmazenamento();
                podeExecutar = true;
            } else if (new File("C:/Arquivos de Programas/SGP/Servidor/Backup").exists()) {
                diretorioArmazenamento = "C:/Arquivos de Programas/SGP/Servidor/Backup";
                podeExecutar = true;
            } else if (new File("C:/Arquivos de Programas/SGP/Servidor/Backup").mkdir()) {
                diretorioArmazenamento = "C:/Arquivos de Programas/SGP/Servidor/Backup";
                podeExecutar = true;
            } else {
                informacoes.setStUltBakcup("0");
                informacoes.setMsgUltBackup("ATENÇÃO! Não foi possível realizar o último backup às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " devido a falta de permissões de escrita no diretório configurado nem no diretório padrão");
            }
            if (podeExecutar) {
                // Two-digit day, month, four-digit year, then hour, minute and second: always 14
                // digits, which is what apagaBackupAnteriores parses back out of the name.
                String dataBackup = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                // Backslashes become slashes first so that "/Servidor" can match; for example
                // C:/X/Servidor becomes C:/X/Mysql Server 5.0/bin/mysqldump.exe.
                File caminhoMysqlDump = new File((System.getProperty("user.dir")).replace('\\', '/').replaceAll("/Servidor", "/Mysql Server 5.0") + "/bin/mysqldump.exe");
                // The name is "SGP", the 14 timestamp digits, the server version and ".bkp";
                // pruning reads only its first 17 characters.
                File caminhoDiretorio = new File(diretorioArmazenamento + "/SGP" + dataBackup + principal.getVersaoProgramaServidor() + ".bkp");
                // Logs the command line; the three middle arguments are printed as fixed text, not
                // as the values passed below.
                System.out.println(System.getProperty("user.dir") + "\\bin\\RealizaBackupSGP.bat " + '\"' + caminhoMysqlDump.getAbsolutePath() + "\" 2ª 3ª 4ª \"" + caminhoDiretorio.getAbsolutePath() + '\"');
                // cmd /c runs the batch file with the mysqldump path, user, password, database
                // name and output file, quoting both paths because they can contain spaces.
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "RealizaBackupSGP.bat \"" + caminhoMysqlDump.getAbsolutePath() + "\" root SENHA_BANCO SGP \"" + caminhoDiretorio.getAbsolutePath() + '\"');
                // The command names the script without a path, so it is found in bin under the
                // working directory.
                pb.directory(new File(System.getProperty("user.dir") + "\\bin"));
                // The error output is read with the rest, so the script never waits on a full pipe.
                pb.redirectErrorStream(true);
                // Reading to the end of the stream blocks this thread until the script closes its
                // output, which is how the code waits for the dump; the exit code is not read, and
                // the outcome is judged from the file instead.
                BufferedReader entrada = new BufferedReader(new InputStreamReader(pb.start().getInputStream()));
                String retorno = "";
                while ((retorno = entrada.readLine()) != null) {
                    System.out.println(">" + retorno);
                }
                entrada.close();
                // Built from the same parts as caminhoDiretorio, so it names the file the script
                // was asked to write.
                File f = new File(diretorioArmazenamento + "/SGP" + dataBackup + principal.getVersaoProgramaServidor() + ".bkp");
                // Integer division means success needs at least 11264 bytes; a file of 10240 to
                // 11263 bytes gives 10 and counts as a failure, as does a missing or empty file.
                if (f.exists() && f.length() / 1024 > 10) {
                    informacoes.setMsgUltBackup("O último backup local, realizado às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ", ocorreu com sucesso !");
                    informacoes.setStUltBakcup("1");
                    // The cloud status is reset to failure first, so it stays "0" unless
                    // BackupNuvem reports success.
                    informacoes.setStUltBakcupNuvem("0");

                    if (principal.hasLoginDrive()) {

                        // BackupNuvem receives the finished dump, and its outcome is read through
                        // isSucesso right after construction.
                        BackupNuvem bn = new BackupNuvem(principal, f);

                        if (bn.isSucesso()) {
                            informacoes.setStUltBakcupNuvem("1");
                            informacoes.setMsgUltBackupNuvem("Backup em nuvem realizado com sucesso! " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
                        } else {
                            informacoes.setMsgUltBackupNuvem("Backup em nuvem não foi realizado!  " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
                        }

                    } else {
                        informacoes.setMsgUltBackupNuvem("Backup em nuvem não configurado!");
                    }

                } else {
                    // The cloud fields are not touched on this path, so their earlier values are
                    // written out again below.
                    informacoes.setStUltBakcup("0");
                    informacoes.setMsgUltBackup("ATENÇÃO! Não foi possível realizar o último backup às " + new SimpleDateFormat("HH:mm").format(new Date()) + " do dia " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " A base de dados pode estar com problemas, entre em contato com o suporte técnico.");
                }
                // Pruning runs whether or not the dump succeeded, in the directory chosen above,
                // keeping getNrArmazenamento files.
                apagaBackupAnteriores(informacoes.getNrArmazenamento(), diretorioArmazenamento);
            }
            //Atualiza o arquivo com os status dos últimos backups
            FileUtils.gravarMsgUltBackup(informacoes.getStUltBakcup() + informacoes.getMsgUltBackup(), System.getProperty("user.dir") + "/bin/conf/statusMsgBackup.txt");
            // Like the local file, this holds the status digit followed by the message; when no
            // directory was found, the cloud fields keep their earlier values.
            FileUtils.gravarMsgUltBackup(informacoes.getStUltBakcupNuvem() + informacoes.getMsgUltBackupNuvem(), System.getProperty("user.dir") + "/bin/conf/statusMsgBackupNuvem.txt");
            //Habilita botões do Backup de acordo com as informações novas
            principal.habilitaBotoesBackup();

        } catch (FileNotFoundException ex) {
            // On an I/O error, neither status file is rewritten, since writing them may be what
            // failed; the backup buttons are re-enabled.
            ex.printStackTrace();
            principal.habilitaBotoesBackup();
        } catch (IOException ex) {
            ex.printStackTrace();
            principal.habilitaBotoesBackup();
        }
    }

    /**
     * Keeps the nrBackups newest dumps and deletes the rest, locally and, when logged in, on the
     * drive. Only names starting with "SGP" plus 14 timestamp digits are parsed; names that fail
     * to parse, or are shorter than 17 characters, are skipped.
     */
    public void apagaBackupAnteriores(int nrBackups, String diretorio) {
        // The filter also accepts every subdirectory, so subdirectories count toward nrBackups and
        // are parsed like dumps.
        File[] files = new File(diretorio).listFiles(new MyFilter());
        // The count includes files whose names fail to parse, so fewer than nrBackups + 1 dates
        // may be collected even when this check passes.
        if (files.length > nrBackups) {
            ArrayList<Long> datas = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                try {
                    // The first 17 characters are "SGP" plus the 14 digits, so the version and
                    // extension are dropped and removing "SGP" leaves just the timestamp.
                    long valor = new SimpleDateFormat("ddMMyyyyHHmmss").parse(files[i].getName().substring(0, 17).replaceAll(".bkp", "").replaceAll("SGP", "")).getTime();
                    // Only positive epoch values are kept, so a timestamp before 1970 parses but
                    // is ignored.
                    if (valor > 0) {
                        datas.add(valor);
                    }
                } catch (ParseException | StringIndexOutOfBoundsException ex) {
                    System.out.println("erro");
                }
            }
            // Bubble sort into ascending order, so the oldest timestamps come first.
            for (int i = datas.size() - 1; i > 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (datas.get(j) > datas.get(j + 1)) {
                        long temp = datas.get(j);
                        datas.set(j, datas.get(j + 1));
                        datas.set(j + 1, temp);
                    }
                }
            }
            ArrayList<String> nomes = new ArrayList<>();
            // Deletes the datas.size() - nrBackups oldest; for example, 7 dated files with
            // nrBackups 5 removes the ones at indexes 0 and 1.
            for (int i = 0; i < datas.size() - nrBackups; i++) {
                // Each name is parsed again to find the file whose timestamp equals the target,
                // and break stops at the first match.
                for (int j = 0; j < files.length; j++) {
                    try {
                        long valor = new SimpleDateFormat("ddMMyyyyHHmmss").parse(files[j].getName().substring(0, 17).replaceAll(".bkp", "").replaceAll("SGP", "")).getTime();
                        if (valor == datas.get(i)) {
                            String nomeArq = files[j].getName();
                            // The result of delete is not checked; the name is recorded for
                            // removal from the drive either way.
                            new File(diretorio + "/" + nomeArq).delete();
                            nomes.add(nomeArq);
                            break;
                        }
                    } catch (ParseException | StringIndexOutOfBoundsException ex) {
                        System.out.println("erro");
                        ex.printStackTrace();
                    }
                }
            }

            // Removal from the drive runs on its own thread, so this method returns without
            // waiting; nomes is complete before that thread starts.
            if (principal.hasLoginDrive()) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Deletes each pruned name from the drive folder "SGP"; an exception
                            // ends the loop, leaving any remaining names on the drive.
                            StoreOnDrive sd = new StoreOnDrive("SGP", new File(FileUtils.getDirDriveSGP()));

                            for (String nome : nomes) {
                                System.out.println("Tentar arquivo: " + nome);
                                sd.deleteFile("SGP", nome);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Parses the whole name without "SGP" and ".bkp", so names that also carry a version fail to
     * parse and are skipped; it rebuilds names from the timestamp alone and removes nothing from
     * the drive.
     */
    public void apagaBackupAnterioresOld(int nrBackups, String diretorio) {
        File[] files = new File(diretorio).listFiles(new MyFilter());
        if (files.length > nrBackups) {
            ArrayList<Long> datas = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                try {
                    long valor = new SimpleDateFormat("ddMMyyyyHHmmss").parse(files[i].getName().replaceAll(".bkp", "").replaceAll("SGP", "")).getTime();
                    if (valor > 0) {
                        datas.add(valor);
                    }
                } catch (ParseException ex) {
                }
            }
            for (int i = datas.size() - 1; i > 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (datas.get(j) > datas.get(j + 1)) {
                        long temp = datas.get(j);
                        datas.set(j, datas.get(j + 1));
                        datas.set(j + 1, temp);
                    }
                }
            }
            for (int i = 0; i < datas.size() - nrBackups; i++) {                
                String nomeArq = "/SGP" + new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date(datas.get(i))) + ".bkp";
                new File(diretorio + nomeArq).delete();
            }
        }
    }

    /**
     * Accepts names ending in .bkp and every directory; the directory check joins the listed
     * directory with the name.
     */
    class MyFilter implements FilenameFilter {

        @Override
        public boolean accept(File file, String name) {
            if (!new File(file, name).isDirectory()) {
                return name.endsWith(".bkp");
            } else {
                return true;
            }
        }
    }
}
