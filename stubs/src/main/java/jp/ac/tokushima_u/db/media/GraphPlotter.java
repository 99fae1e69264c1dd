// Replacement for the absent jp.ac.tokushima_u library: graphs (stacked histograms with an optional right
// axis of lines, lines, x-y lines, scatter plots) written as gnuplot scripts and drawn by GnuPlot. Written from its callers.
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.UTLFException;

public abstract class GraphPlotter {
  /** Graph settings read from the graph configuration ("Terminal", "Font", "Width", "Height", and GnuPlot's). */
  public static class Config {
    /** The media grid machine that draws (-1: any). */
    public int target = -1;
    private final UDict dict;
    String terminal = "pngcairo";
    String font = "sans,10";
    int width = 800, height = 480;

    public Config(UDict dict) {
      this.dict = dict;
      if(dict != null) {
        terminal = dict.getText("Terminal", terminal);
        font = dict.getText("Font", font);
        try {
          width = (int)dict.getInteger("Width", width);
          height = (int)dict.getInteger("Height", height);
        } catch(UTLFException ex) {
          System.err.println("GraphPlotter: " + ex);
        }
      }
    }

    public void initialize() {
      GnuPlot.initialize(dict);
      if(GnuPlot.version() == null) System.err.println("ERROR: GraphPlotter: gnuplot can't be run.");
    }

    private int drawing;

    /** Waits for the graphs still being drawn with this configuration. */
    public synchronized void terminate() {
      while(drawing > 0) {
        try { wait(); } catch(InterruptedException ex) { Thread.currentThread().interrupt(); return; }
      }
    }

    synchronized void begin() { drawing++; }

    synchronized void end() {
      drawing--;
      notifyAll();
    }

    String terminalCommand() {
      return "set terminal " + terminal + " size " + width + "," + height
        + (font.isEmpty() ? "" : " font " + quote(font)) + " noenhanced";
    }
  }

  /** One series: values[x] is drawn where chk[x]; sd[x] is its standard deviation (error bar); str[x] its text. */
  public static class Data {
    public String name;
    public double[] values;
    public double[] sd;
    public String[] str;
    public boolean[] chk;

    public Data(String name, int n) {
      this.name = name;
      values = new double[n];
      sd = new double[n];
      str = new String[n];
      Arrays.fill(str, "");
      chk = new boolean[n];
    }
  }

  public static class DataXY {
    public String name, xname, yname;
    public double[] xvalues, yvalues;

    public DataXY(String name, String xname, String yname, int n) {
      this.name = name;
      this.xname = xname;
      this.yname = yname;
      xvalues = new double[n];
      yvalues = new double[n];
    }
  }

  public static class Range {
    public double min, max;

    public Range(double min, double max) {
      this.min = min;
      this.max = max;
    }

    String gp() {
      return "[" + (Double.isNaN(min) ? "*" : num(min)) + ":" + (Double.isNaN(max) ? "*" : num(max)) + "]";
    }
  }

  public abstract static class Option {
  }

  /** A gnuplot command given with the graph's settings. */
  public static class Option_Config extends Option {
    final String command;
    public Option_Config(String command) { this.command = command; }
  }

  /** A gnuplot command run before the graph is drawn; a plot command draws behind it. */
  public static class Option_Back extends Option {
    final String command;
    public Option_Back(String command) { this.command = command; }
  }

  /** A gnuplot command run after the graph is drawn; a plot command draws over it. */
  public static class Option_Front extends Option {
    final String command;
    public Option_Front(String command) { this.command = command; }
  }

  /** Where the key goes, in gnuplot's words ("right top inside"). */
  public static class Option_KeyLocation extends Option {
    final String location;
    public Option_KeyLocation(String location) { this.location = location; }
  }

  /** Fill colours of the bars, one per series (repeated when short); style is added to each. */
  public static class Option_Colors extends Option {
    final String style;
    final String[] colors;
    public Option_Colors(String style, String[] colors) { this.style = style; this.colors = colors; }
  }

  /** Line styles ("lw 2 lc rgb ...") of the line series, one per series (repeated when short); style is added to each. */
  public static class Option_Linetypes extends Option {
    final String style;
    final String[] types;
    public Option_Linetypes(String style, String[] types) { this.style = style; this.types = types; }
  }

  public Option_KeyLocation opt_keylocation;
  /** Extra width of the key, in characters. */
  public double legend_margin;
  public Data[] data;
  /** Series drawn as lines against a right axis (histograms only). */
  public GraphPlotter rightside;

  final Config config;
  final String title, xname, ytitle;
  final String[] xvalues;
  Range yrange;

  GraphPlotter(Config config, String title, String xname, String[] xvalues, String ytitle, String[] keys) {
    this.config = config;
    this.title = title;
    this.xname = xname;
    this.xvalues = xvalues;
    this.ytitle = ytitle;
    data = new Data[keys.length];
    for(int k = 0; k < keys.length; k++) data[k] = new Data(keys[k], xvalues.length);
  }

  public void setYMax(double max) {
    yrange = new Range(yrange != null ? yrange.min : Double.NaN, max);
  }

  public void setYRange(Range range) {
    yrange = range;
  }

  /** Draws the graph into file (".png" added unless given); false, with the reason on stderr, when it fails, and without a configuration. */
  public boolean makeOnPNG(File file, Option... opts) {
    if(config == null) return false;
    if(!file.getName().toLowerCase().endsWith(".png")) file = new File(file.getPath() + ".png");
    Options o = new Options(opts);
    StringBuilder sb = new StringBuilder();
    sb.append("set encoding utf8\nset datafile missing \"?\"\n");
    writeData(sb);
    sb.append("set multiplot\n");
    settings(sb, o);
    if(!o.backs.isEmpty()) {
      // Back commands see the graph's settings; a plot among them leaves them to be set again.
      for(String cmd: o.backs) overlay(sb, cmd);
      settings(sb, o);
    }
    plot(sb, o);
    for(String cmd: o.fronts) overlay(sb, cmd);
    sb.append("unset multiplot\n");
    config.begin();
    try {
      GnuPlot.plot(file, config.terminalCommand(), sb, config.target);
      return true;
    } catch(IOException ex) {
      System.err.println("GraphPlotter: " + file + ": " + ex.getMessage());
      return false;
    } finally {
      config.end();
    }
  }

  /** Datablocks the plot commands read. */
  abstract void writeData(StringBuilder sb);

  /** Kind-specific settings. */
  abstract void kindSettings(StringBuilder sb);

  /** The plot command of the graph (and of its right side). */
  abstract void plot(StringBuilder sb, Options o);

  private void settings(StringBuilder sb, Options o) {
    sb.append("set lmargin 10\nset rmargin ").append(rightside != null ? 10 : 3).append("\nset tmargin 3\n");
    sb.append("set title ").append(quote(title)).append('\n');
    sb.append("set xlabel ").append(quote(xname)).append('\n');
    sb.append("set ylabel ").append(quote(ytitle)).append('\n');
    sb.append("set format x \"% h\"\nset format y \"% h\"\nset border\nset ytics ").append(rightside != null ? "nomirror" : "mirror").append('\n');
    sb.append("unset y2tics\nunset y2label\n");
    Option_KeyLocation key = o.key != null ? o.key : opt_keylocation;
    sb.append(titled(data) ? keyCommand(key, legend_margin) : "set key off\n");
    kindSettings(sb);
    for(String cmd: o.configs) sb.append(cmd).append('\n');
  }

  /** A back or front command; a plot is drawn over the same axes without titles or key. */
  private static void overlay(StringBuilder sb, String cmd) {
    String c = cmd.trim();
    if(c.startsWith("plot") || c.startsWith("replot"))
      sb.append("unset title\nunset xlabel\nunset ylabel\nset key off\n");
    sb.append(cmd).append('\n');
  }

  /** Whether some series has a name for the key. */
  boolean titled(Data[] series) {
    for(Data d: series)
      if(d.name != null && !d.name.isEmpty()) return true;
    return false;
  }

  static String keyCommand(Option_KeyLocation key, double margin) {
    return "set key " + (key != null ? key.location : "right top inside") + " opaque box"
      + (margin != 0 ? " width " + num(margin) : "") + "\n";
  }

  /** Tics at the category positions 0, 1, ... labelled by xvalues (empty labels get none; at most about 20 are shown). */
  void categoryTics(StringBuilder sb) {
    int n = xvalues.length, len = 0, labels = 0;
    for(String v: xvalues)
      if(v != null && !v.isEmpty()) labels++;
    int step = (labels + 19) / 20, i = 0;
    StringBuilder tics = new StringBuilder();
    for(int x = 0; x < n; x++) {
      if(xvalues[x] == null || xvalues[x].isEmpty() || i++ % step != 0) continue;
      for(char ch: xvalues[x].toCharArray()) len += ch < 0x2000 ? 1 : 2;
      len += 2;
      tics.append(tics.length() > 0 ? ", " : "").append(quote(xvalues[x])).append(' ').append(x);
    }
    sb.append("set xrange [-0.5:").append(num(n - 0.5)).append("]\n");
    sb.append("set xtics (").append(tics).append(") ").append(len > 90 ? "rotate by -45" : "norotate").append('\n');
    sb.append("set bmargin ").append(len > 90 ? 6 : 4).append('\n');
  }

  static String lineStyle(Options o, int k, String fallback) {
    if(o.linetypes == null || o.linetypes.types.length == 0) return fallback;
    return o.linetypes.types[k % o.linetypes.types.length] + " " + o.linetypes.style;
  }

  static String title(String name) {
    return name == null || name.isEmpty() ? "notitle" : "title " + quote(name);
  }

  static String value(boolean chk, double v) {
    return chk && !Double.isNaN(v) && !Double.isInfinite(v) ? num(v) : "?";
  }

  static String num(double v) {
    return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long)v) : Double.toString(v);
  }

  static String quote(String s) {
    if(s == null) s = "";
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
  }

  static class Options {
    final java.util.List<String> configs = new java.util.ArrayList<String>();
    final java.util.List<String> backs = new java.util.ArrayList<String>();
    final java.util.List<String> fronts = new java.util.ArrayList<String>();
    Option_KeyLocation key;
    Option_Colors colors;
    Option_Linetypes linetypes;

    Options(Option[] opts) {
      if(opts == null) return;
      for(Option op: opts) {
        if(op instanceof Option_Config) configs.add(((Option_Config)op).command);
        else if(op instanceof Option_Back) backs.add(((Option_Back)op).command);
        else if(op instanceof Option_Front) fronts.add(((Option_Front)op).command);
        else if(op instanceof Option_KeyLocation) key = (Option_KeyLocation)op;
        else if(op instanceof Option_Colors) colors = (Option_Colors)op;
        else if(op instanceof Option_Linetypes) linetypes = (Option_Linetypes)op;
      }
    }
  }

  //======================================
  // Kinds
  //======================================
  /** Stacked bars, one bar per x value; a right side is drawn as lines (with error bars where sd is given) on the right axis. */
  public static class GP_Histogram extends GraphPlotter {
    public GP_Histogram(Config config, String title, String xname, String[] xvalues, String ytitle, String[] keys) {
      super(config, title, xname, xvalues, ytitle, keys);
    }

    @Override
    void writeData(StringBuilder sb) {
      table(sb, "$L", data, false);
      if(rightside != null) table(sb, "$R", rightside.data, true);
    }

    private void table(StringBuilder sb, String name, Data[] series, boolean withSD) {
      sb.append(name).append(" << EOD\n");
      for(int x = 0; x < xvalues.length; x++) {
        sb.append(x);
        for(Data d: series) {
          sb.append(' ').append(value(d.chk[x], d.values[x]));
          if(withSD) sb.append(' ').append(value(d.chk[x], d.sd[x]));
        }
        sb.append('\n');
      }
      sb.append("EOD\n");
    }

    @Override
    void kindSettings(StringBuilder sb) {
      sb.append("set style data histograms\nset style histogram rowstacked\n");
      sb.append("set style fill solid 0.8 border rgb \"#404040\"\nset boxwidth 0.7\n");
      categoryTics(sb);
      sb.append("set yrange ").append(yrange != null ? yrange.gp().replace("[*:", "[0:") : "[0:*]").append('\n');
    }

    @Override
    void plot(StringBuilder sb, Options o) {
      sb.append("plot");
      for(int k = 0; k < data.length; k++) {
        String color = "";
        if(o.colors != null && o.colors.colors.length > 0)
          color = " lc rgb " + quote(o.colors.colors[k % o.colors.colors.length]) + " " + o.colors.style;
        sb.append(k > 0 ? ", \\\n  " : " ").append("$L using ").append(k + 2).append(' ').append(title(data[k].name)).append(color);
      }
      sb.append('\n');
      if(rightside == null) return;
      // The right side is drawn over the bars with the same margins and x range, on the right axis only.
      sb.append("unset title\nunset xlabel\nunset ylabel\nunset xtics\nunset ytics\nset yrange [0:1]\n");
      sb.append("set y2tics\nset y2label ").append(quote(rightside.ytitle)).append('\n');
      sb.append("set y2range ").append(rightside.yrange != null ? rightside.yrange.gp() : rightMin() < 0 ? "[*:*]" : "[0:*]").append('\n');
      sb.append(!titled(rightside.data) ? "set key off\n"
                : keyCommand(rightside.opt_keylocation != null ? rightside.opt_keylocation
                             : new Option_KeyLocation("right center inside"), legend_margin));
      sb.append("plot");
      for(int k = 0; k < rightside.data.length; k++) {
        Data d = rightside.data[k];
        boolean bars = false;
        for(int x = 0; x < d.sd.length; x++) bars |= d.chk[x] && d.sd[x] != 0;
        sb.append(k > 0 ? ", \\\n  " : " ").append("$R using 1:").append(2 + 2 * k);
        if(bars) sb.append(':').append(3 + 2 * k);
        sb.append(" axes x1y2 with ").append(bars ? "yerrorlines " : "linespoints ").append(title(d.name)).append(' ')
          .append(lineStyle(o, k, "lw 2 pt 7"));
      }
      sb.append('\n');
    }

    private double rightMin() {
      double min = 0;
      for(Data d: rightside.data)
        for(int x = 0; x < d.values.length; x++)
          if(d.chk[x]) min = Math.min(min, d.values[x] - Math.abs(d.sd[x]));
      return min;
    }
  }

  /** One line per series over the x values taken as categories. */
  public static class GP_Lines extends GraphPlotter {
    public GP_Lines(Config config, String title, String xname, String[] xvalues, String ytitle, String[] keys) {
      super(config, title, xname, xvalues, ytitle, keys);
    }

    /** The x coordinate of point x. */
    String x(int x) {
      return Integer.toString(x);
    }

    @Override
    void writeData(StringBuilder sb) {
      sb.append("$L << EOD\n");
      for(int x = 0; x < xvalues.length; x++) {
        sb.append(x(x));
        for(Data d: data) sb.append(' ').append(value(d.chk[x], d.values[x]));
        sb.append('\n');
      }
      sb.append("EOD\n");
    }

    @Override
    void kindSettings(StringBuilder sb) {
      categoryTics(sb);
      sb.append("set yrange ").append(yrange != null ? yrange.gp() : "[*:*]").append('\n');
    }

    @Override
    void plot(StringBuilder sb, Options o) {
      sb.append("plot");
      for(int k = 0; k < data.length; k++)
        sb.append(k > 0 ? ", \\\n  " : " ").append("$L using 1:").append(k + 2).append(" with lines ")
          .append(title(data[k].name)).append(' ').append(lineStyle(o, k, "lw 2"));
      sb.append('\n');
    }
  }

  /** Like GP_Lines, but the x values are numbers placed on a numeric x axis. */
  public static class GP_LinesXY extends GP_Lines {
    public GP_LinesXY(Config config, String title, String xname, String[] xvalues, String ytitle, String[] keys) {
      super(config, title, xname, xvalues, ytitle, keys);
    }

    @Override
    String x(int x) {
      try {
        return num(Double.parseDouble(xvalues[x].trim()));
      } catch(NumberFormatException | NullPointerException ex) {
        return Integer.toString(x);
      }
    }

    @Override
    void kindSettings(StringBuilder sb) {
      sb.append("set xtics autofreq norotate\nset xrange [*:*]\nset bmargin 4\n");
      sb.append("set yrange ").append(yrange != null ? yrange.gp() : "[*:*]").append('\n');
    }
  }

  /** The first n points of data, within the ranges given. */
  public static class GP_Scatter extends GraphPlotter {
    private final DataXY xy;
    private final int n;
    private final Range xr;

    public GP_Scatter(Config config, String title, DataXY data, int n, Range xr, Range yr) {
      super(config, title, data.xname, new String[0], data.yname, new String[0]);
      this.xy = data;
      this.n = Math.min(n, Math.min(data.xvalues.length, data.yvalues.length));
      this.xr = xr;
      this.yrange = yr;
    }

    @Override
    void writeData(StringBuilder sb) {
      sb.append("$D << EOD\n");
      for(int i = 0; i < n; i++) sb.append(value(true, xy.xvalues[i])).append(' ').append(value(true, xy.yvalues[i])).append('\n');
      sb.append("EOD\n");
    }

    @Override
    boolean titled(Data[] series) {
      return xy.name != null && !xy.name.isEmpty();
    }

    @Override
    void kindSettings(StringBuilder sb) {
      sb.append("set xtics autofreq norotate\nset bmargin 4\n");
      sb.append("set xrange ").append(xr != null ? xr.gp() : "[*:*]").append('\n');
      sb.append("set yrange ").append(yrange != null ? yrange.gp() : "[*:*]").append('\n');
    }

    @Override
    void plot(StringBuilder sb, Options o) {
      // With no points the key alone is drawn, so an empty set still gives an image.
      sb.append("plot ").append(n > 0 ? "$D using 1:2 with points " : "NaN with points ").append(title(xy.name)).append(' ')
        .append(lineStyle(o, 0, "pt 7 ps 0.6 lc rgb \"#3060c0\"")).append('\n');
    }
  }
}
