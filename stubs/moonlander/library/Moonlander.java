// Stand-in for the Moonlander sync library (GNU Rocket for Processing): it keeps time by the
// clock from start() in place of the soundtrack, and reads its tracks from data/syncdata.rocket.
package moonlander.library;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

  PApplet applet;
  XML tracks;
  double rowsPerSecond;
  int startMillis;
  double time = 0;

  public static Moonlander initWithSoundtrack(PApplet applet, String soundtrack, int bpm, int rowsPerBeat) {
    Moonlander moonlander = new Moonlander();
    moonlander.applet = applet;
    moonlander.rowsPerSecond = bpm / 60.0 * rowsPerBeat;
    // The soundtrack argument is never used here, whereas the real library loads and plays that
    // file.
    moonlander.tracks = applet.loadXML("syncdata.rocket");
    return moonlander;
  }

  public void start() {
    startMillis = applet.millis();
  }

  public void update() {
    time = (applet.millis() - startMillis) / 1000.0;
  }

  public double getCurrentTime() {
    return time;
  }

  public double getCurrentRow() {
    return time * rowsPerSecond;
  }

  public double getValue(String name) {
    double row = getCurrentRow();
    for (XML track : tracks.getChildren("track")) {
      if (!name.equals(track.getString("name"))) continue;
      XML[] keys = track.getChildren("key");
      int k = 0;
      while (k + 1 < keys.length && keys[k + 1].getDouble("row") <= row) k++;
      double a = keys[k].getDouble("value");
      if (k + 1 == keys.length || row < keys[k].getDouble("row")) return a;
      double b = keys[k + 1].getDouble("value");
      double t = (row - keys[k].getDouble("row")) / (keys[k + 1].getDouble("row") - keys[k].getDouble("row"));
      switch (keys[k].getInt("interpolation")) {
        case 0: return a;
        case 1: return a + (b - a) * t;
        case 2: return a + (b - a) * t * t * (3 - 2 * t);
        default: return a + (b - a) * t * t;
      }
    }
    return 0;
  }
}
