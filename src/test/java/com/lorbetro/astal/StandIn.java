package com.lorbetro.astal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stand-in under stubs/, run as a child process (`java FILE ARGS`) until closed; firstLine is what it printed once ready. */
final class StandIn implements AutoCloseable {
  final Process process;
  final String firstLine;

  StandIn(String... fileAndArgs) throws IOException {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
    cmd.addAll(Arrays.asList(fileAndArgs));
    process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    firstLine = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
  }

  @Override public void close() { process.destroy(); }
}
