/*
 * Declares the operations the administrator runs per operating system: service control, Java
 * location, wrapper dependency, configuration loading, backup and restore.
 */
package Administrador;

public interface PacoteComandos {

    public boolean instalaStartServico();

    public boolean desinstalaParaServico();

    public String autoDetectar();

    public boolean salvarJava(String diretorio, String textoFinal);

    public boolean salvarDependencia(String textoFinal, boolean usar);

    public String carregaArquivoConf();

    public void realizarBackup();

    public void restaurarBackup();
}
