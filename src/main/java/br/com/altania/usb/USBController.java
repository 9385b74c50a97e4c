/*
 * Writes a request through the statically held USBService, then blocks the calling thread, polling
 * every 250 ms, until enough reply bytes have arrived or the timeout runs out. The reply collects
 * in the public static fields bytes and data, which both send methods clear before writing; this
 * class only clears and reads them. sendBytes finds the expected length in a textual content-size
 * header and returns raw bytes, while sendData reads a length from bytes 9 and 10 and returns the
 * data string. Since all shared state is static, overlapping calls share and clear the same
 * buffers.
 */
package br.com.altania.usb;

import android.util.Log;

import br.com.altania.sat.USBService;

import java.util.ArrayList;
import java.util.List;

public class USBController {
    private static final String TAG_USBCONTROLLER = "USBCONTROLLER";
    public static USBService usbService;
    /**
     * Caps every wait: 60 seconds times SCALE gives at most 240 polls of 250 ms.
     */
    public static int maxTimeoutInSeconds = 60;
    public static String data = "";
    /**
     * Polled by both send methods; its size decides when a reply is complete.
     */
    public static List<Byte> bytes = new ArrayList<>();

    private final int SCALE = 4; //leituras por segundo (intervalo de 250 ms)


    private byte[] toByteArray(List<Byte> bytes){
        byte[] b = new byte[bytes.size()];
        for(int i = 0; i < bytes.size(); i++){
            b[i] = bytes.get(i);
        }
        return b;
    }

    /**
     * size is only logged; the whole in array is written. If usbService is null nothing is sent,
     * but the wait still runs to its timeout.
     */
    public byte[] sendBytes(byte[] in, int size, int timeoutEmSegundos){
        data = "";
        bytes.clear();
        if(usbService != null){
            Log.d(TAG_USBCONTROLLER, String.format("Send command via service [size: %d/%d]",in.length, size));

            usbService.write(in);
        }else{
            Log.d(TAG_USBCONTROLLER, "Command no sent usbService null !!!");
        }

        // For a timeout of 10, min(10, 60) * 4 = 40 polls, about 10 seconds; a timeout of 0 or
        // less skips the loop and returns the just-cleared buffer.
        int contador = Math.min(timeoutEmSegundos, maxTimeoutInSeconds)*SCALE;
        int tamanhoEsperado = -1;
        int tamanhoDados = -1;
        try {
            while(contador > 0){
                Log.w(TAG_USBCONTROLLER,String.format("Contador: %d",contador));
                contador--;
                Thread.sleep(250L);
                // The header is parsed only until a size is found. If content-size, its colon or
                // the CR after its value is not yet in the buffer, the next poll tries again.
                if(tamanhoEsperado == -1 && bytes.size() > 0){
                    //Converte para string e verifica campo content-size
                    String resposta = new String(toByteArray(bytes));
                    Log.d(TAG_USBCONTROLLER, resposta);
                    if(resposta.contains("content-size")){
                        int index = resposta.indexOf("content-size");
                        if(index != -1){
                            // indexOf returns -1 when no colon follows, making this 0, which the
                            // check below rejects.
                            int indexInicio = resposta.indexOf(':', index)+1;
                            // 13 is the carriage return that ends the header value.
                            int indexFim = resposta.indexOf(13, indexInicio);
                            int indexInicioDados = resposta.indexOf("\r\n\r\n\r\n",indexFim)+6;

                            Log.w(TAG_USBCONTROLLER,String.format("index inicio/fim/dados: %d/%d/%d",indexInicio,indexFim, indexInicioDados));
                            if(indexInicio > 0 && indexFim != -1 && indexInicioDados != -1){
                                String tamanho = resposta.substring(indexInicio, indexFim);
                                Log.w(TAG_USBCONTROLLER,"Tamanho: " + tamanho);
                                // For a header such as content-size:120 followed by CR, tamanho is
                                // "120"; a value that is not a plain integer throws
                                // NumberFormatException, which is not caught and leaves sendBytes.
                                tamanhoDados = Integer.parseInt(tamanho);
                                // Completion is judged against the content size plus 50, so 120
                                // means waiting for at least 170 bytes in total.
                                tamanhoEsperado = tamanhoDados + 50;
                            }
                        }
                    }
                }
                // Without a parsed size the loop keeps polling until the counter runs out.
                if(tamanhoEsperado != -1){
                    if(bytes.size() >= tamanhoEsperado)
                    {
                        break;
                    }
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (bytes.size() == 0){
            Log.d(TAG_USBCONTROLLER,"USB received empty response");
        }else{
            Log.d(TAG_USBCONTROLLER,String.format("USB received %s bytes",bytes.size()));
        }
        // Returns everything received, header included, not just the content.
        byte[] res = toByteArray(bytes);
        Log.d(TAG_USBCONTROLLER, String.format("byte array has %s bytes",res.length));
        return res;
    }

    /**
     * Waits on the bytes list but returns the data string, so the result depends on both buffers
     * being filled.
     */
    public String sendData(byte[] buffer, int size, int timeoutEmSegundos){
        data = "";
        bytes.clear();

        if(usbService != null){
            Log.d(TAG_USBCONTROLLER, "Send command via service");
            usbService.write(buffer);
        }else{
            Log.d(TAG_USBCONTROLLER, "Command no sent usbService null !!!");
        }

            int contador = Math.min(timeoutEmSegundos, maxTimeoutInSeconds)*SCALE;
            int tamanhoEsperado = -1;
            try {
                while(contador > 0){
                    contador--;
                    Thread.sleep(250L);
                    // Needs at least 13 bytes so indexes 9 and 10 exist before reading the length.
                    if(tamanhoEsperado == -1 && bytes.size() >= 13){
                        // Masking with 255 turns signed bytes into 0..255; for bytes 9 and 10
                        // equal to 0x10 and 0x02 this gives 14 + 16 + 2 * 255 = 540.
                        tamanhoEsperado = 14 + (bytes.get(9) & 255) + ((bytes.get(10) & 255) * 255);
                    }
                    if(tamanhoEsperado != -1){
                        if(bytes.size() >= tamanhoEsperado)
                        {
                            break;
                        }
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        // The log reports the length of data, not of the bytes list.
        if (data.isEmpty()){
            Log.d(TAG_USBCONTROLLER,"USB received empty response");
        }else{
            Log.d(TAG_USBCONTROLLER,String.format("USB received %d bytes",data.length()));
            // Drops the final character of a non-empty reply before returning it.
            data = removeLastChar(data);
        }

      return data ;
    }

    /**
     * Returns an empty string unchanged, so this is safe to call on a reply that has no
     * characters.
     */
    private String removeLastChar(String text) {
        if(text.length() > 0)
        {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }
}
