/*
 * Exposes the SAT commands as instance methods, each forwarding its arguments unchanged to the
 * static native method of the same name in SatJni and returning its result as is. The class has no
 * fields, so any instance behaves the same. The native library is loaded when SatJni is first
 * touched, which is the first call on any method here, not construction. DefinePortaSAT and
 * DefineVersaoProtocolo return an int from the native side; every other method returns a String.
 */
package br.com.altania.sat;

public class AltaniaSAT {

    /**
     * Does nothing, so creating an instance neither loads the native library nor talks to the
     * device.
     */
    public AltaniaSAT() {

    }

    /**
     * Passes numeroSessao, subComando and cUF as plain ints; no range or null checks happen on
     * this side, so whatever the native code does with bad values is what the caller gets.
     */
    public String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF) {
        return SatJni.AtivarSAT(numeroSessao,subComando,codigoDeAtivacao,CNPJ,cUF);
    }
    public String ComunicarCertificadoICPBRASIL(int numeroSessao,String codigoDeAtivacao,String certificado) {
        return SatJni.ComunicarCertificadoICPBRASIL(numeroSessao,codigoDeAtivacao,certificado);
    }
    public String EnviarDadosVenda(int numeroSessao,String codigoDeAtivacao,String dadosVenda) {
        return SatJni.EnviarDadosVenda(numeroSessao,codigoDeAtivacao,dadosVenda);
    }
    public String CancelarUltimaVenda(int numeroSessao,String codigoDeAtivacao,String chave,String dadosCancelamento) {
        return SatJni.CancelarUltimaVenda(numeroSessao,codigoDeAtivacao,chave,dadosCancelamento);
    }
    public String ConsultarSAT(int numeroSessao){
        return SatJni.ConsultarSAT(numeroSessao);
    }
    public String TesteFimAFim(int numeroSessao,String codigoDeAtivacao,String dadosVenda) {
        return SatJni.TesteFimAFim(numeroSessao,codigoDeAtivacao,dadosVenda);
    }
    public String ConsultarStatusOperacional(int numeroSessao,String codigoDeAtivacao) {
        return SatJni.ConsultarStatusOperacional(numeroSessao,codigoDeAtivacao);
    }
    /**
     * Takes two session numbers: numeroSessao for this call and cNumeroDeSessao, which is passed
     * through separately to the native method.
     */
    public String ConsultarNumeroSessao(int numeroSessao,String codigoDeAtivacao,int cNumeroDeSessao) {
        return SatJni.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
    }
    public String ConfigurarInterfaceDeRede(int numeroSessao,String codigoDeAtivacao,String dadosConfiguracao){
        return SatJni.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
    }
    public String AssociarAssinatura(int numeroSessao,String codigoDeAtivacao,String CNPJvalue,String assinaturaCNPJs){
        return SatJni.AssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
    }
    public String ExtrairLogs(int numeroSessao,String codigoDeAtivacao){
        return SatJni.ExtrairLogs(numeroSessao, codigoDeAtivacao);
    }
    public String BloquearSAT(int numeroSessao,String codigoDeAtivacao){
        return SatJni.BloquearSAT(numeroSessao, codigoDeAtivacao);
    }
    public String DesbloquearSAT(int numeroSessao,String codigoDeAtivacao){
        return SatJni.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
    }
    public String TrocarCodigoDeAtivacao(int numeroSessao,String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo){
        return SatJni.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
    }
    public String ConsultarUltimaSessaoFiscal(int numeroSessao,String codigoDeAtivacao){
        return SatJni.ConsultarUltimaSessaoFiscal(numeroSessao, codigoDeAtivacao);
    }
    public String AtualizarSoftwareSAT(int numeroSessao,String codigoDeAtivacao){
        return SatJni.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
    }
    /**
     * Returns the native int directly; this class does not interpret or check it.
     */
    public int DefinePortaSAT(String nomePorta){
        return SatJni.DefinePortaSAT(nomePorta);
    }
    /**
     * Same pass-through as DefinePortaSAT, with the protocol version forwarded as an int.
     */
    public int DefineVersaoProtocolo(int versao){
        return SatJni.DefineVersaoProtocolo(versao);
    }


}
