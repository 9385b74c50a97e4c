/*
 * Checks USBController's two send paths and AltaniaSAT's commands against the echoing device that
 * SatExample.connect attaches. The device answers with a frame of the kind it was sent and the
 * same payload, so each expected answer is the frame or payload that went out. Port and protocol
 * choice, and the empty answer with no connected service, are checked too.
 */
package br.com.altania.sat;

import br.com.altania.example.SatExample;
import br.com.altania.stubs.SatDevice;
import br.com.altania.usb.USBController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AltaniaSATTest {
    private final AltaniaSAT sat = new AltaniaSAT();

    @Before
    public void reset() {
        // usbService is static and may still be set by a connect in an earlier test; without this
        // reset, a test could send through a service it never set up.
        USBController.usbService = null;
    }

    @Test
    public void sendBytesGetsTheEchoOfAContentSizeFrame() throws Exception {
        SatExample.connect(SatDevice.attach(true), true);
        // The header is 50 bytes: the size line padded to 44, then three CRLF, followed by the
        // 5-byte payload. The device reads the number between ':' and the first '\r'.
        byte[] frame = String.format("%-44s\r\n\r\n\r\n%s", "content-size:5\r", "12345").getBytes();
        assertArrayEquals(frame, new USBController().sendBytes(frame, frame.length, 5));
        // The reader thread copied every echoed byte into data as well, so it holds the whole
        // frame.
        assertEquals(new String(frame), USBController.data);
    }

    @Test
    public void aHeaderSplitBeforeTheSizeColonIsReadOnTheNextPoll() throws Exception {
        byte[] frame = String.format("%-44s\r\n\r\n\r\n%s", "SAT\r\ncontent-size:5\r", "12345").getBytes();
        // No device here: the thread writes the frame straight into USBController.bytes. Bytes 0
        // to 16 arrive about 50 ms in, and the rest from index 17 about 400 ms in.
        new Thread(() -> {
            try {
                for (int i = 0; i < frame.length; i++) {
                    // The first poll, at 250 ms, sees "SAT\r\ncontent-size" (17 bytes) alone.
                    Thread.sleep(i == 0 ? 50 : i == 17 ? 350 : 0);
                    USBController.bytes.add(frame[i]);
                }
            } catch (InterruptedException e) {
            }
        }).start();
        assertArrayEquals(frame, new USBController().sendBytes(frame, frame.length, 5));
    }

    @Test
    public void sendDataGetsTheEchoOfA13ByteHeaderFrame() throws Exception {
        SatExample.connect(SatDevice.attach(true), true);
        // 400 = 145 + 1 * 255; 145 is read unsigned.
        String payload = "x".repeat(400);
        // Bytes 9 and 10 hold the size. The device adds one to it and reads 401 payload bytes,
        // which takes in the trailing "\n", so the whole 414-byte frame comes back.
        byte[] frame = ("SATFRAME:??\r\n" + payload + "\n").getBytes();
        frame[9] = (byte) 145;
        frame[10] = 1;
        String answer = new USBController().sendData(frame, frame.length, 5);
        // 413 characters though 414 bytes arrived: the expected answer leaves out the final "\n".
        assertEquals(13 + 400, answer.length());
        assertTrue(answer.endsWith(payload));
        assertEquals(frame.length, USBController.bytes.size());
    }

    @Test
    public void aSendBeforeUsbIsReadyAnswersEmpty() {
        // No connect and usbService reset, so nothing is sent and every path answers empty.
        assertEquals(0, new USBController().sendBytes(new byte[1], 1, 1).length);
        assertEquals("", new USBController().sendData(new byte[1], 1, 1));
        assertEquals("", sat.ConsultarSAT(1));
    }

    @Test
    public void everyCommandAnswersWithItsNameAndArgumentsInOrder() throws Exception {
        SatExample.connect(SatDevice.attach(true), true);
        // Version 2 is chosen first, so these commands go out in content-size frames.
        assertEquals(0, sat.DefineVersaoProtocolo(2));
        // Each answer is the echoed payload: the command name, then its arguments in call order,
        // joined by '|'.
        assertEquals("AtivarSAT|1|2|a|b|35", sat.AtivarSAT(1, 2, "a", "b", 35));
        assertEquals("ComunicarCertificadoICPBRASIL|2|a|b", sat.ComunicarCertificadoICPBRASIL(2, "a", "b"));
        assertEquals("EnviarDadosVenda|3|a|<CFe/>", sat.EnviarDadosVenda(3, "a", "<CFe/>"));
        assertEquals("CancelarUltimaVenda|4|a|b|c", sat.CancelarUltimaVenda(4, "a", "b", "c"));
        assertEquals("ConsultarSAT|5", sat.ConsultarSAT(5));
        assertEquals("TesteFimAFim|6|a|b", sat.TesteFimAFim(6, "a", "b"));
        assertEquals("ConsultarStatusOperacional|7|a", sat.ConsultarStatusOperacional(7, "a"));
        assertEquals("ConsultarNumeroSessao|8|a|9", sat.ConsultarNumeroSessao(8, "a", 9));
        assertEquals("ConfigurarInterfaceDeRede|9|a|b", sat.ConfigurarInterfaceDeRede(9, "a", "b"));
        assertEquals("AssociarAssinatura|10|a|b|c", sat.AssociarAssinatura(10, "a", "b", "c"));
        assertEquals("ExtrairLogs|11|a", sat.ExtrairLogs(11, "a"));
        assertEquals("BloquearSAT|12|a", sat.BloquearSAT(12, "a"));
        assertEquals("DesbloquearSAT|13|a", sat.DesbloquearSAT(13, "a"));
        assertEquals("TrocarCodigoDeAtivacao|14|a|1|b|c", sat.TrocarCodigoDeAtivacao(14, "a", 1, "b", "c"));
        assertEquals("ConsultarUltimaSessaoFiscal|15|a", sat.ConsultarUltimaSessaoFiscal(15, "a"));
        assertEquals("AtualizarSoftwareSAT|16|a", sat.AtualizarSoftwareSAT(16, "a"));
    }

    @Test
    public void theProtocolVersionChoosesTheFrameAndRefusalsChangeNothing() throws Exception {
        SatExample.connect(SatDevice.attach(true), true);
        // A nonzero result is a refusal: an empty port name is refused, and "USB" is accepted.
        assertNotEquals(0, sat.DefinePortaSAT(""));
        assertEquals(0, sat.DefinePortaSAT("USB"));
        assertEquals(0, sat.DefineVersaoProtocolo(1));
        // Version 3 is refused, and version 1 stays in force.
        assertNotEquals(0, sat.DefineVersaoProtocolo(3));
        assertEquals("ConsultarSAT|7", sat.ConsultarSAT(7));
        // A version 1 frame: 13-byte header, 14-byte payload and the one extra byte the size field
        // counts. The buffer is expected to hold this echo alone.
        assertEquals(13 + 14 + 1, USBController.bytes.size());
        assertEquals(0, sat.DefineVersaoProtocolo(2));
        assertEquals("ConsultarSAT|7", sat.ConsultarSAT(7));
        // A version 2 frame: 50-byte header plus the payload, with no extra byte.
        assertEquals(50 + 14, USBController.bytes.size());
    }
}
