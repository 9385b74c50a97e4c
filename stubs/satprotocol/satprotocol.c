/*
 * Stand-in for the native library satprotocol, which is the maker's and can't be had here.
 * A command's payload is its name and its arguments in call order, separated by '|'. It goes in a
 * frame of the kind DefineVersaoProtocolo chose (1: 13-byte header, USBController.sendData;
 * 2: content-size, USBController.sendBytes) to a new USBController, and the payload of the
 * answer comes back ("" when nothing came back).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TIMEOUT_EM_SEGUNDOS 3

static int versao = 2;
static char porta[256];

typedef struct {
    char *p;
    int n;
} buffer;

static void append(buffer *b, const char *s, int n) {
    b->p = realloc(b->p, b->n + n);
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

JNIEXPORT jint JNICALL Java_br_com_altania_sat_SatJni_DefinePortaSAT(JNIEnv *env, jclass cls, jstring nomePorta) {
    const char *nome = (*env)->GetStringUTFChars(env, nomePorta, NULL);
    int vazio = nome[0] == 0;
    if (!vazio) {
        snprintf(porta, sizeof porta, "%s", nome);
    }
    (*env)->ReleaseStringUTFChars(env, nomePorta, nome);
    return vazio;
}

JNIEXPORT jint JNICALL Java_br_com_altania_sat_SatJni_DefineVersaoProtocolo(JNIEnv *env, jclass cls, jint v) {
    if (v != 1 && v != 2) {
        return 1;
    }
    versao = v;
    return 0;
}

/* tipos has a letter an argument: 'i' for jint, 's' for jstring. */
static jstring enviar(JNIEnv *env, const char *nome, const char *tipos, ...) {
    buffer payload = {0}, frame = {0};
    char texto[50];
    append(&payload, nome, strlen(nome));
    va_list args;
    va_start(args, tipos);
    for (const char *t = tipos; *t; t++) {
        append(&payload, "|", 1);
        if (*t == 'i') {
            append(&payload, texto, snprintf(texto, sizeof texto, "%d", va_arg(args, jint)));
        } else {
            jstring s = va_arg(args, jstring);
            const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
            append(&payload, utf, strlen(utf));
            (*env)->ReleaseStringUTFChars(env, s, utf);
        }
    }
    va_end(args);
    int header = versao == 2 ? 50 : 13;
    if (versao == 2) {
        memset(texto, ' ', header);
        texto[snprintf(texto, header, "content-size:%d\r", payload.n)] = ' ';
        memcpy(texto + header - 6, "\r\n\r\n\r\n", 6);
    } else {
        memcpy(texto, "SATFRAME:", 9);
        texto[9] = payload.n % 255;
        texto[10] = payload.n / 255;
        memcpy(texto + 11, "\r\n", 2);
    }
    append(&frame, texto, header);
    append(&frame, payload.p, payload.n);
    if (versao == 1) {
        append(&frame, "\n", 1);
    }
    free(payload.p);

    jclass controller = (*env)->FindClass(env, "br/com/altania/usb/USBController");
    jobject instance = (*env)->NewObject(env, controller, (*env)->GetMethodID(env, controller, "<init>", "()V"));
    jbyteArray in = (*env)->NewByteArray(env, frame.n);
    (*env)->SetByteArrayRegion(env, in, 0, frame.n, (const jbyte *) frame.p);
    free(frame.p);
    jmethodID send = versao == 2
            ? (*env)->GetMethodID(env, controller, "sendBytes", "([BII)[B")
            : (*env)->GetMethodID(env, controller, "sendData", "([BII)Ljava/lang/String;");
    jobject out = (*env)->CallObjectMethod(env, instance, send, in, frame.n, TIMEOUT_EM_SEGUNDOS);
    if (!out) {
        return NULL;
    }
    if (versao == 2) {
        /* All that follows the header, as text. */
        jsize n = (*env)->GetArrayLength(env, out);
        jsize inicio = n > header ? header : n;
        char *resposta = calloc(n - inicio + 1, 1);
        (*env)->GetByteArrayRegion(env, out, inicio, n - inicio, (jbyte *) resposta);
        jstring answer = (*env)->NewStringUTF(env, resposta);
        free(resposta);
        return answer;
    }
    /* sendData has dropped the closing byte already: the header goes here. */
    jsize n = (*env)->GetStringLength(env, out);
    jsize inicio = n > header ? header : n;
    const jchar *chars = (*env)->GetStringChars(env, out, NULL);
    jstring answer = (*env)->NewString(env, chars + inicio, n - inicio);
    (*env)->ReleaseStringChars(env, out, chars);
    return answer;
}

/* Each command: its name, its argument types, its parameters and the arguments in call order. */
#define UNWRAP(...) __VA_ARGS__
#define SAT(nome, tipos, parametros, ...) \
    JNIEXPORT jstring JNICALL Java_br_com_altania_sat_SatJni_##nome(JNIEnv *env, jclass cls, UNWRAP parametros) { \
        return enviar(env, #nome, tipos, __VA_ARGS__); \
    }

SAT(AtivarSAT, "iissi", (jint a, jint b, jstring c, jstring d, jint e), a, b, c, d, e)
SAT(ComunicarCertificadoICPBRASIL, "iss", (jint a, jstring b, jstring c), a, b, c)
SAT(EnviarDadosVenda, "iss", (jint a, jstring b, jstring c), a, b, c)
SAT(CancelarUltimaVenda, "isss", (jint a, jstring b, jstring c, jstring d), a, b, c, d)
SAT(ConsultarSAT, "i", (jint a), a)
SAT(TesteFimAFim, "iss", (jint a, jstring b, jstring c), a, b, c)
SAT(ConsultarStatusOperacional, "is", (jint a, jstring b), a, b)
SAT(ConsultarNumeroSessao, "isi", (jint a, jstring b, jint c), a, b, c)
SAT(ConfigurarInterfaceDeRede, "iss", (jint a, jstring b, jstring c), a, b, c)
SAT(AssociarAssinatura, "isss", (jint a, jstring b, jstring c, jstring d), a, b, c, d)
SAT(ExtrairLogs, "is", (jint a, jstring b), a, b)
SAT(BloquearSAT, "is", (jint a, jstring b), a, b)
SAT(DesbloquearSAT, "is", (jint a, jstring b), a, b)
SAT(TrocarCodigoDeAtivacao, "isiss", (jint a, jstring b, jint c, jstring d, jstring e), a, b, c, d, e)
SAT(ConsultarUltimaSessaoFiscal, "is", (jint a, jstring b), a, b)
SAT(AtualizarSoftwareSAT, "is", (jint a, jstring b), a, b)
