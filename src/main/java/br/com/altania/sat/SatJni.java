/*
 * Declares the native entry points behind AltaniaSAT and loads their library in a static
 * initializer, which runs once, on the first access to SatJni. DefinePortaSAT and
 * DefineVersaoProtocolo return int; every other method returns String. All methods are static, so
 * there is no per-instance state on the Java side.
 */
package br.com.altania.sat;

import android.util.Log;

/**
 * Package-private JNI bindings, with AltaniaSAT as the public face. Each native method is resolved
 * in the satprotocol library by name. Renaming a method or changing this package or class breaks
 * the link when it is first called.
 */
class SatJni {

    static {
        // Only Exception subclasses are caught; System.loadLibrary reports a missing library with
        // UnsatisfiedLinkError, an Error, which escapes this block and fails class initialization,
        // after which later uses of SatJni throw NoClassDefFoundError.
        try{
            System.loadLibrary("satprotocol");                                      
        }catch(Exception ex){
            // Logs a fixed tag and message, so the cause appears only in the printed stack trace.
            Log.d("TESTE","TEST");
            ex.printStackTrace();
        }

    }

    /**
     * Each signature here must match the native implementation exactly, including parameter types
     * and order, or the call fails with UnsatisfiedLinkError on first use.
     */
    public static native String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF);
    public static native String ComunicarCertificadoICPBRASIL(int numeroSessao,String codigoDeAtivacao,String certificado);
    public static native String EnviarDadosVenda(int numeroSessao,String codigoDeAtivacao,String dadosVenda);
    public static native String CancelarUltimaVenda(int numeroSessao,String codigoDeAtivacao,String chave,String dadosCancelamento);
    public static native String ConsultarSAT(int numeroSessao);
    public static native String TesteFimAFim(int numeroSessao,String codigoDeAtivacao,String dadosVenda);
    public static native String ConsultarStatusOperacional(int numeroSessao,String codigoDeAtivacao);
    public static native String ConsultarNumeroSessao(int numeroSessao,String codigoDeAtivacao,int cNumeroDeSessao);
    public static native String ConfigurarInterfaceDeRede(int numeroSessao,String codigoDeAtivacao,String dadosConfiguracao);
    public static native String AssociarAssinatura(int numeroSessao,String codigoDeAtivacao,String CNPJvalue,String assinaturaCNPJs);
    public static native String ExtrairLogs(int numeroSessao,String codigoDeAtivacao);
    public static native String BloquearSAT(int numeroSessao,String codigoDeAtivacao);
    public static native String DesbloquearSAT(int numeroSessao,String codigoDeAtivacao);
    public static native String TrocarCodigoDeAtivacao(int numeroSessao,String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo);
    public static native String ConsultarUltimaSessaoFiscal(int numeroSessao,String codigoDeAtivacao);
    public static native String AtualizarSoftwareSAT(int numeroSessao,String codigoDeAtivacao);
    /**
     * These two return int rather than a String response, so callers get a numeric result back.
     */
    public static native int DefinePortaSAT(String nomePorta);
    public static native int DefineVersaoProtocolo(int versao);
    public static native String xx();
}
