/*
 * Shows, in a modal dialog, the backups stored in a cloud folder named "SGP", lets the user pick
 * one, downloads it and hands the local copy to RestaurarBackup. The constructor starts a listing
 * thread and a one-minute watchdog thread before showing the dialog. The listing thread creates
 * the StoreOnDrive client in sd, fills BackupTableModel and sets validou; the watchdog closes the
 * dialog if validou is still false. The restore button proceeds only when a row is selected, and
 * the download reports progress through a DownloadListener bound to the progress bar. Closing the
 * window clears processando so background threads stop showing messages.
 */
package Administrador;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import storeondrive.DownloadListener;
import storeondrive.StoreOnDrive;

/**
 * Dialog para listar todos os backups inseridos na conta google por
 * meio do GoogleAPI
 *
 */
public class RestaurarNuvem extends JDialog {

    /**
     * Owner window and source of the storage settings; its getOwner supplies the dialog's parent,
     * and its desabilitaBotoesBackup is called after a restore begins.
     */
    private Principal principal;
    /**
     * Stays true until the window is closed, and both background threads check it so that no error
     * dialogs appear for a dialog the user already closed. It is volatile because it is written on
     * the event thread and read on worker threads.
     */
    private volatile boolean processando = true;
    /**
     * Set true by the listing thread once the cloud folder was listed; the watchdog reads it after
     * sixty seconds to decide whether to close the dialog.
     */
    private volatile boolean validou;
    private BackupTableModel model;
    /**
     * Created inside the listing thread, so it is null until listing runs; iniciarRestauracao is
     * reached only through a selected row, and rows appear only after sd is assigned.
     */
    private StoreOnDrive sd;
    private JButton btBackup;
    private JPanel jPanel1;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JLabel lbLista;
    private JTable tbBackup;

    /**
     * Construtor da classe
     *
     * @param principal Principal passado como parâmetro
     */
    public RestaurarNuvem(Principal principal) {
        // Application modality blocks input to the application's other windows until this dialog
        // is disposed.
        super(principal.getOwner(), "", Dialog.ModalityType.APPLICATION_MODAL);
        this.principal = principal;
        initComponents();
        // The empty DefaultTableModel from initComponents has no columns, so the tweaks below to
        // columns 1 and 2 work only after this three-column model is installed.
        model = new BackupTableModel();
        tbBackup.setModel(model);
        tbBackup.getTableHeader().setResizingAllowed(false);
        tbBackup.getTableHeader().setReorderingAllowed(false);
        DefaultTableCellRenderer dt = new DefaultTableCellRenderer();
        dt.setHorizontalAlignment(SwingConstants.RIGHT);
        tbBackup.getColumnModel().getColumn(1).setCellRenderer(dt);
        tbBackup.getColumnModel().getColumn(1).setMinWidth(110);
        tbBackup.getColumnModel().getColumn(1).setMaxWidth(110);
        tbBackup.getColumnModel().getColumn(2).setCellRenderer(dt);
        tbBackup.getColumnModel().getColumn(2).setMaxWidth(60);
        tbBackup.setRowHeight(20);
        // Both threads are started before setVisible, because setVisible(true) on a modal dialog
        // blocks the constructor until the dialog is disposed.
        listBackup().start();
        verificaAndamento();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Inicia a listagem dos arquivos contidos na nuvem
     *
     * @return Thread pronta para ser utilizada
     */
    public Thread listBackup() {
        // Returned unstarted, so the caller must call start. Any exception during authentication
        // or listing leaves validou false, and the watchdog then closes the dialog as well.
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sd = new StoreOnDrive("SGP", new File(FileUtils.getDirDriveSGP()));
                    // findOrCreateFolder gives the folder whose children are listed, and that
                    // result becomes the whole table content.
                    ArrayList<com.google.api.services.drive.model.File> lista = sd.listFiles(sd.findOrCreateFolder("SGP"));
                    validou = true;
                    // The table and label change on the event dispatch thread, which paints them.
                    EventQueue.invokeLater(() -> {
                        model.setListaBackups(lista);
                        model.fireTableDataChanged();
                        lbLista.setText("Selecione um arquivo da tabela e clique em restaurar!");
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Once the window has been closed, the failure is only printed.
                    if (processando) {
                        JOptionPane.showMessageDialog(null, "Falha ao realizar backup em nuvem!\n" + e.getMessage(), "Administrador SGP", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }

    /**
     * Após um minuto, cancela a janela se o acesso à nuvem não foi validado
     */
    public void verificaAndamento() {
        // Runs once: it sleeps sixty seconds, then disposes the dialog only if the listing has not
        // succeeded and the window is still open. An interruption during the sleep is logged and
        // nothing is closed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                    if (!validou) {
                        if (processando) {
                            JOptionPane.showMessageDialog(null, "Não foi possível validar o acesso ao serviço em nuvem!\n"
                                    + "Envio para a nuvem foi cancelado.");
                            dispose();
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(RestaurarNuvem.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }

    /**
     * Inicia a restauração a partir de um arquivo em nuvem
     */
    public void iniciarRestauracao() {
        // Download and restore run off the event thread so the dialog stays responsive and the
        // progress bar can repaint.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Disabling the button keeps a second click from starting another download of
                    // the same selection.
                    btBackup.setEnabled(false);
                    // The selected row is used directly as the list index, since the table has no
                    // sorter or filter.
                    com.google.api.services.drive.model.File f = model.getListaBackups().get(tbBackup.getSelectedRow());
                    // downloadFile reports progress, completion or a failure to start through the
                    // listener built by getDownloadListener.
                    sd.downloadFile(f.getId(), principal.getInformacoes().getDirArmazenamento(), f.getName(), getDownloadListener());
                    // The local path joins the storage directory and the cloud file name, the same
                    // two values given to downloadFile.
                    new RestaurarBackup(principal, (principal.getInformacoes().getDirArmazenamento()
                            + "//" + f.getName()));
                    principal.desabilitaBotoesBackup();
                    JOptionPane.showMessageDialog(null,
                            "Download concluído!\nAguarde a restauração do backup!", "Administrador SGP", JOptionPane.INFORMATION_MESSAGE);
                    // The dialog closes only on success; on an IOException it stays open and the
                    // error is shown.
                    dispose();
                } catch (IOException ex) {
                    Logger.getLogger(RestaurarNuvem.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(principal, "Falha durante o processo!\n" + ex.getMessage(), "Administrador SGP", JOptionPane.ERROR_MESSAGE);
                }

            }
        }).start();
    }

    /**
     * TableModel criado para auxiliar na tabela com os backups
     */
    class BackupTableModel extends AbstractTableModel {

        /**
         * Starts empty, so the table shows no rows until setListaBackups replaces it.
         * getColumnCount, getColumnName and getValueAt all assume exactly three columns, numbered
         * 0 to 2.
         */
        private ArrayList<com.google.api.services.drive.model.File> listFiles = new ArrayList<>();

        @Override
        public int getRowCount() {
            return listFiles.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            String nomeArq = listFiles.get(rowIndex).getName();
            switch (columnIndex) {
                case 0:
                    return nomeArq;
                case 1:
                    // The date text is cut from fixed positions of the name: characters 3-4, 5-6
                    // and 9-10 are joined by slashes, then 11-12, 13-14 and 15-16 by colons, and
                    // 7-8 are skipped. Example: "abc11223344556677" gives "11/22/44 55:66:77 ".
                    // Names shorter than 17 characters throw here and show an empty cell.
                    try {
                        return nomeArq.substring(3, 5) + "/" + nomeArq.substring(5, 7) + "/" + nomeArq.substring(9, 11) + " "
                                + nomeArq.substring(11, 13) + ":" + nomeArq.substring(13, 15) + ":" + nomeArq.substring(15, 17) + " ";
                    } catch (Exception e) {
                        return "";
                    }
                case 2:
                    // The size is rounded up to whole megabytes. Example: 5,500,000 bytes is shown
                    // as "6 MB ", and exactly 1,048,576 bytes as "1 MB ".
                    double valor = listFiles.get(rowIndex).getSize() / 1024.0 / 1024.0;
                    return ((int) Math.ceil(valor)) + " MB ";
            }
            // Reached only for column indexes outside 0 to 2.
            return null;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Nome arquivo";
                case 1:
                    return "Data";
                case 2:
                    return "Tamanho";
            }
            return null;
        }

        public ArrayList<com.google.api.services.drive.model.File> getListaBackups() {
            return listFiles;
        }

        public void setListaBackups(ArrayList<com.google.api.services.drive.model.File> listFiles) {
            // Replaces the list reference without notifying listeners, so the caller must fire a
            // change event, as listBackup does on the event thread.
            this.listFiles = listFiles;
        }
    }

    /**
     * Observa o download de arquivos da nuvem
     *
     * @return DownloadListener
     */
    private DownloadListener getDownloadListener() {
        return new DownloadListener() {
            @Override
            public void downloadCompleted() {
                // Setting both maximum and value to 1 fills the bar, whatever percentage was last
                // reported.
                jProgressBar1.setMaximum(1);
                jProgressBar1.setValue(1);
            }

            @Override
            public void progress(float f) {
                // The bar keeps its default range of 0 to 100, so the percentage is truncated to a
                // whole number; 42.7 shows as 42.
                jProgressBar1.setValue((int) f);
                System.out.println("Media in progress: " + f + "%");
            }

            @Override
            public void notStarted() {
                System.out.println("Not Started!");
                JOptionPane.showMessageDialog(null, "Não foi possível iniciar o download!", "Administrador SGP", JOptionPane.ERROR_MESSAGE);
                // Closes the dialog, since no file will arrive to restore.
                dispose();
            }
        };
    }

    /**
     * Cria os componentes da tela para a janela
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        lbLista = new JLabel();
        btBackup = new JButton();
        jProgressBar1 = new JProgressBar();
        jScrollPane1 = new JScrollPane();
        tbBackup = new JTable();

        // DISPOSE_ON_CLOSE leads to windowClosed, which clears processando through
        // formWindowClosed.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("SGP - Backup Nuvem");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jPanel1.setBackground(new Color(255, 255, 255));

        lbLista.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        lbLista.setHorizontalAlignment(SwingConstants.CENTER);
        lbLista.setText("Aguarde carregar a lista com os arquivos disponíveis!");

        btBackup.setText("Restaurar");
        btBackup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btBackupActionPerformed(evt);
            }
        });

        jProgressBar1.setStringPainted(true);

        jScrollPane1.setBackground(new Color(255, 255, 255));
        jScrollPane1.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        // Placeholder model with no rows or columns; the constructor replaces it with
        // BackupTableModel.
        tbBackup.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{}
        ));
        tbBackup.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        jScrollPane1.setViewportView(tbBackup);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lbLista, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(145, 145, 145)
                .addComponent(btBackup)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addComponent(jProgressBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lbLista)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btBackup)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Evento ao clicar em restaurar
     *
     * @param evt Evento a ser observado
     */
    private void btBackupActionPerformed(ActionEvent evt) {
        // getSelectedRow returns -1 when nothing is selected, which includes the time while the
        // list is still loading and the table is empty.
        if (tbBackup.getSelectedRow() != -1) {
            iniciarRestauracao();
        } else {
            JOptionPane.showMessageDialog(principal, "Selecione um arquivo primeiro!", "Administrador SGP", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Evento fechar janela
     *
     * @param evt Evento a ser observado
     */
    private void formWindowClosed(WindowEvent evt) {
        // The listing and watchdog threads read this before they show messages; the threads
        // themselves keep running.
        processando = false;
    }

}
