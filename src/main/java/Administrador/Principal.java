/*
 * Builds the administrator's window from the saved server settings and sends each button to an
 * operating-system-specific Comando, picked once at start. main restores the settings from
 * bin/conf/servidor.conf, writing defaults there first if the file is missing. It then makes and
 * shows the window on the event dispatch thread and hands it to tVerificaIniciado. The status
 * methods (rodando, mysqlParado, conectado and the like) only relabel fields. setConexaoWS
 * supplies the web service connection that the disconnect button and rodandoWebservice use; until
 * it is set, both report failure. The three backup buttons share one enabled state and refresh the
 * last-backup labels from the same settings object.
 */
package Administrador;

import Modelo.Informacoes52;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import gartalia.GartaliaApiImpl;
import webService.ConexaoWS;
import zallalio.ZallalioApi;
import zallalio.ZallalioApiImpl;

/**
 * Janela principal do programa administrador: estado do servidor SGP e seus comandos
 *
 */
public class Principal extends JFrame {

    private static final String TITULO = "SGP - Programa Administrador";
    private final Informacoes52 informacoes;
    private final Comando comando;
    /**
     * Starts with the settings' server version, "5.2" in a fresh Informacoes52;
     * getRestauraBkpVersoes hands out this list itself, so anything a caller adds is seen here.
     */
    private final ArrayList<String> restauraBkpVersoes = new ArrayList<>();
    /**
     * Null until setConexaoWS is called.
     */
    private ConexaoWS conexaoWS;
    private final JLabel lbServidor = new JLabel("Servidor SGP: parado");
    private final JLabel lbMysql = new JLabel("MySQL: parado");
    private final JLabel lbAdaptador = new JLabel("Adaptador: desconectado");
    private final JLabel lbWebservice = new JLabel("Web service: parado");
    private final JLabel lbEquipamento = new JLabel("Porta do equipamento: parada");
    private final JLabel lbApi = new JLabel();
    private final JLabel lbUltBackup = new JLabel();
    private final JLabel lbUltBackupNuvem = new JLabel();
    private final JTextField tfJava = new JTextField(30);
    private final JCheckBox cbDependencia = new JCheckBox("Serviço depende do MySQL");
    private final JButton btRealizarBackup = new JButton("Realizar backup");
    private final JButton btRestaurarBackup = new JButton("Restaurar backup");
    private final JButton btRestaurarNuvem = new JButton("Restaurar da nuvem");

    /**
     * Construtor da classe
     *
     * @param informacoes Configurações do servidor lidas de bin/conf/servidor.conf
     */
    public Principal(Informacoes52 informacoes) {
        super(TITULO);
        this.informacoes = informacoes;
        this.restauraBkpVersoes.add(informacoes.getVersaoProgServidor());
        // The command must exist before initComponents, whose checkbox calls comando at once and
        // whose listeners call it later.
        if (System.getProperty("os.name").startsWith("Windows")) {
            comando = new ComandoWindows(this);
        } else {
            comando = new ComandoLinux(this);
        }
        initComponents();
        // Sets the backup labels from informacoes; with fresh settings both messages are "" and
        // the labels stay empty.
        habilitaBotoesBackup();
        atualizaApi();
    }

    public static void main(String[] args) throws Exception {
        new CustomOutputStream(new File(System.getProperty("user.dir") + "/bin/logs"));
        File arquivo = new File(System.getProperty("user.dir") + "/bin/conf/servidor.conf");
        // Defaults are written first so the read below always finds a file; a file holding another
        // class or serialVersionUID makes readObject throw out of main.
        if (!arquivo.exists()) {
            FileUtils.gravarArqInf(new Informacoes52());
        }
        Informacoes52 informacoes;
        try (ObjectInputStream entrada = new ObjectInputStream(new FileInputStream(arquivo))) {
            informacoes = (Informacoes52) entrada.readObject();
        }
        // The window is made and shown on the event dispatch thread, and only after the settings
        // are read.
        EventQueue.invokeLater(() -> {
            Principal principal = new Principal(informacoes);
            principal.setVisible(true);
            new tVerificaIniciado(principal);
        });
    }

    /**
     * Cria os componentes da tela para a janela
     */
    private void initComponents() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);

        // Each painel stacks its parts one per row; this one has eight rows: five labels and three
        // buttons.
        JPanel pnServico = painel("Serviço", lbServidor, lbMysql, lbAdaptador, lbWebservice, lbEquipamento,
                botao("Iniciar serviço", this::btIniciarActionPerformed),
                botao("Parar serviço", this::btPararActionPerformed),
                botao("Desconectar adaptador", this::btDesconectarActionPerformed));

        // The box mirrors whether the wrapper text holds the MySQL dependency line; text without
        // it, including "" from a missing file, leaves it unticked.
        cbDependencia.setSelected(comando.carregaArquivoConf().contains("wrapper.ntservice.dependency.1=MYSQLSGP"));
        // The conf is read again at each click, so the save starts from the file as it is then,
        // not from the text seen at startup.
        cbDependencia.addActionListener(evt -> comando.salvarDependencia(comando.carregaArquivoConf(), cbDependencia.isSelected()));
        JPanel pnJava = painel("Java do serviço", tfJava,
                botao("Detectar", evt -> tfJava.setText(comando.autoDetectar())),
                botao("Salvar", evt -> comando.salvarJava(tfJava.getText(), comando.carregaArquivoConf())),
                cbDependencia);

        btRealizarBackup.addActionListener(evt -> comando.realizarBackup());
        btRestaurarBackup.addActionListener(evt -> comando.restaurarBackup());
        btRestaurarNuvem.addActionListener(evt -> new RestaurarNuvem(this));
        JPanel pnBackup = painel("Backup", btRealizarBackup, btRestaurarBackup, btRestaurarNuvem, lbUltBackup, lbUltBackupNuvem);

        JPanel pnDados = painel("Dados", lbApi,
                botao("Atualizar dados", this::btAtualizarDadosActionPerformed),
                botao("Verificar licença", this::btVerificarLicencaActionPerformed));

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(pnServico);
        add(pnJava);
        add(pnBackup);
        add(pnDados);
        pack();
        setLocationRelativeTo(null);
    }

    private JPanel painel(String titulo, JComponent... componentes) {
        // Zero rows with one column lets GridLayout add one row per component, however many there
        // are.
        JPanel painel = new JPanel(new GridLayout(0, 1));
        painel.setBorder(BorderFactory.createTitledBorder(titulo));
        for (JComponent componente : componentes) {
            painel.add(componente);
        }
        return painel;
    }

    private JButton botao(String texto, ActionListener acao) {
        JButton botao = new JButton(texto);
        botao.addActionListener(acao);
        return botao;
    }

    private void btIniciarActionPerformed(ActionEvent evt) {
        if (!comando.instalaStartServico()) {
            JOptionPane.showMessageDialog(this, "Não foi possível iniciar o serviço!", TITULO, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btPararActionPerformed(ActionEvent evt) {
        if (!comando.desinstalaParaServico()) {
            JOptionPane.showMessageDialog(this, "Não foi possível parar o serviço!", TITULO, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btDesconectarActionPerformed(ActionEvent evt) {
        // conexaoWS stays null until a caller passes a connection through setConexaoWS.
        if (conexaoWS == null) {
            JOptionPane.showMessageDialog(this, "Nenhum servidor SGP conectado!", TITULO, JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            conexaoWS.desconectAdaptador();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Não foi possível desconectar o adaptador!\n" + ex.getMessage(), TITULO, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void btAtualizarDadosActionPerformed(ActionEvent evt) {
        // Shows whatever updateSchema returns, then re-queries the API so its label matches.
        JOptionPane.showMessageDialog(this, new ZallalioApiImpl().updateSchema(), TITULO, JOptionPane.INFORMATION_MESSAGE);
        atualizaApi();
    }

    private void btVerificarLicencaActionPerformed(ActionEvent evt) {
        String chave = JOptionPane.showInputDialog(this, "Chave da licença:", TITULO, JOptionPane.QUESTION_MESSAGE);
        // showInputDialog gives null on cancel, which stops here; an empty key or UUID is still
        // sent on.
        if (chave == null) {
            return;
        }
        String repUuid = JOptionPane.showInputDialog(this, "UUID do REP:", TITULO, JOptionPane.QUESTION_MESSAGE);
        if (repUuid == null) {
            return;
        }
        if (new GartaliaApiImpl().isLicenseValid(chave, repUuid)) {
            JOptionPane.showMessageDialog(this, "Licença válida!", TITULO, JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Licença inválida!", TITULO, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Mostra se a API de dados responde, com a sua versão
     */
    private void atualizaApi() {
        ZallalioApi api = new ZallalioApiImpl();
        try {
            // getApiVersion is called only when getApiIsRunning is true; an exception from either
            // call shows the API as stopped.
            lbApi.setText(api.getApiIsRunning() ? "API de dados: em execução (versão " + api.getApiVersion() + ")" : "API de dados: parada");
        } catch (Exception ex) {
            lbApi.setText("API de dados: parada");
        }
    }

    public Informacoes52 getInformacoes() {
        return informacoes;
    }

    public String getVersaoProgramaServidor() {
        return informacoes.getVersaoProgServidor();
    }

    public ArrayList<String> getRestauraBkpVersoes() {
        return restauraBkpVersoes;
    }

    /**
     * @return true quando o acesso ao Google Drive já foi autorizado e guardado
     */
    public boolean hasLoginDrive() {
        // StoredCredential is the file in which the FileDataStoreFactory of StoreOnDrive keeps the
        // sign-in, inside this same folder.
        return new File(FileUtils.getDirDriveSGP(), "StoredCredential").exists();
    }

    public void setConexaoWS(ConexaoWS conexaoWS) {
        this.conexaoWS = conexaoWS;
    }

    public void desabilitaBotoesBackup() {
        btRealizarBackup.setEnabled(false);
        btRestaurarBackup.setEnabled(false);
        btRestaurarNuvem.setEnabled(false);
    }

    /**
     * Re-reads both messages each time, so setMsgUltBackup and setMsgUltBackupNuvem calls made on
     * informacoes show up when the buttons are enabled again.
     */
    public void habilitaBotoesBackup() {
        btRealizarBackup.setEnabled(true);
        btRestaurarBackup.setEnabled(true);
        btRestaurarNuvem.setEnabled(true);
        lbUltBackup.setText(informacoes.getMsgUltBackup());
        lbUltBackupNuvem.setText(informacoes.getMsgUltBackupNuvem());
    }

    public void rodando() {
        lbServidor.setText("Servidor SGP: em execução");
    }

    public void parado() {
        lbServidor.setText("Servidor SGP: parado");
    }

    public void mysqlRodando() {
        lbMysql.setText("MySQL: em execução");
    }

    public void mysqlParado() {
        lbMysql.setText("MySQL: parado");
    }

    public void conectado() {
        lbAdaptador.setText("Adaptador: conectado");
    }

    public void desconectado() {
        lbAdaptador.setText("Adaptador: desconectado");
    }

    /**
     * O web service está em execução quando a conexão entregue responde ao teste
     */
    public void rodandoWebservice() {
        // With no connection set, conexaoWS is null; the resulting NullPointerException is caught
        // like any other failure, so the label reads stopped.
        try {
            conexaoWS.testeProgramaAdministrador();
            lbWebservice.setText("Web service: em execução");
        } catch (Exception ex) {
            lbWebservice.setText("Web service: parado");
        }
    }

    public void equipRodando() {
        lbEquipamento.setText("Porta do equipamento: em execução");
    }

    public void equipParado() {
        lbEquipamento.setText("Porta do equipamento: parada");
    }
}
