/*
 * A JFreeChart Second that also carries the two texts its tooltip shows, set by the chart builder
 * and read back when a tooltip is generated. The header text starts as an empty string, while the
 * comment text stays null until it is set.
 */
package torrovia.chart.report.support;

import java.util.Date;

import org.jfree.data.time.Second;

/**
 * Secondo del grafico che porta con se' i testi del suo tooltip: l'intestazione (data e ora reali
 * della lettura) e il commento (carboidrati, insulina, nota).
 */
public class MySecond extends Second
{
  private static final long serialVersionUID = 1L;

  private String toolTipFixedString = "";
  private String toolTipFixedCommentString;

  public MySecond(Date time)
  {
    super(time);
  }

  public String getToolTipFixedString()
  {
    return toolTipFixedString;
  }

  public void setToolTipFixedString(String toolTipFixedString)
  {
    this.toolTipFixedString = toolTipFixedString;
  }

  public String getToolTipFixedCommentString()
  {
    return toolTipFixedCommentString;
  }

  public void setToolTipFixedCommentString(String toolTipFixedCommentString)
  {
    this.toolTipFixedCommentString = toolTipFixedCommentString;
  }
}
