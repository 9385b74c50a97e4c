package br.com.altania.example;

import br.com.altania.sat.AltaniaSATMainActivity;

/**
 * An app's Activity: extending AltaniaSATMainActivity keeps USBService started and bound while it
 * is in the foreground.
 */
public class ExampleActivity extends AltaniaSATMainActivity {
}
