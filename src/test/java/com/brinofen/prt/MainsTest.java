/*
 * Runs both command-line mains with empty arguments while System.out is swapped for a buffer, and
 * restores the stream in finally. Carriage returns are stripped, so the expected output holds with
 * either line ending.
 */
package com.brinofen.prt;

import static org.junit.Assert.assertEquals;

import com.brinofen.prt.atc.FeXinGetSecKey;
import com.brinofen.prt.servlet.PersonSessionFilter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The two command-line mains print what they compute. */
public class MainsTest {
	@Test
	public void mainsPrint() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FeXinGetSecKey.main(new String[0]);
			PersonSessionFilter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0\nfalse\n", printed.toString().replace("\r", ""));
	}
}
