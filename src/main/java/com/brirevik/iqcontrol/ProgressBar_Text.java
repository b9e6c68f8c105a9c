/*
 * Progress bar that draws a centred white label over itself, showing either a percent value or a
 * packet count. Type_Set picks the label form. Number_Set stores the value, moves the bar and asks
 * for a redraw, and onDraw builds the label from the stored type and value. These three methods
 * share the instance lock.
 */
package com.brirevik.iqcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressBar_Text extends ProgressBar
{
  public  final static int   C_Type_Percent        = 1;
  public  final static int   C_Type_Packet_Number  = 2;
  private Paint          m_PaintText = new Paint();
  private Rect           m_PaintRect = new Rect();
  private int            m_Number;
  private int            m_Type      = C_Type_Percent;
  
  public ProgressBar_Text(Context context)
  {
    super(context);
    ProgressBar_Text_Init();
  }

  public ProgressBar_Text(Context context, AttributeSet Attrs)
  {
    super(context, Attrs);
    ProgressBar_Text_Init();
  }

  public ProgressBar_Text(Context context, AttributeSet Attrs, int defStyle)
  {
    super(context, Attrs, defStyle);
    ProgressBar_Text_Init();
  }
  
  private void ProgressBar_Text_Init()
  {
    m_PaintText.setColor(0xFFFFFFFF);
    m_PaintText.getTextBounds("A", 0, 1, m_PaintRect);
    m_Number = 0;
    //Height is twice the text height
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * (m_PaintRect.bottom - m_PaintRect.top)));
  }

  protected synchronized void onDraw(Canvas canvas)
  {
    String       S;
    
    super.onDraw(canvas);
    if (m_Type == C_Type_Percent)
    {
      S = Integer.toString(m_Number) + " %";
    }
    else if (m_Type == C_Type_Packet_Number)
    {
      S = getResources().getString(R.string.ProgressBar_UploadProgress) + " " + Integer.toString(m_Number);
    }
    else
    {
      S = "";
    }
    m_PaintText.getTextBounds(S, 0, S.length(), m_PaintRect);
    // Centres the text by offsetting from its bounds: with width 200 and a label whose bounds have
    // centerX 30, x is 70. The y offset likewise puts the text's vertical middle at the view's
    // middle.
    canvas.drawText(
      S, 
      getWidth() / 2 - m_PaintRect.centerX(), 
      (getHeight() / 2) - m_PaintRect.centerY(),
      m_PaintText);
  }
  
  public synchronized void Type_Set(int Type)
  {
    m_Type = Type;
  }

  /**
   * Percent values are clamped to 0..100 before the bar moves, so 130 shows "100 %". Packet counts
   * are only floored at 0, and the bar is kept empty. Any other type changes nothing but still
   * redraws. postInvalidate lets this run off the UI thread.
   */
  public synchronized void Number_Set(int Number)
  {
    if (m_Type == C_Type_Percent)
    {
      if (Number < 0)
      {
        Number = 0;
      }
      if (Number > 100)
      {
        Number = 100;
      }
      m_Number = Number;
      setProgress(m_Number);
    }
    if (m_Type == C_Type_Packet_Number)
    {
      if (Number < 0)
      {
        Number = 0;
      }
      m_Number = Number;
      setProgress(0);
    }
    postInvalidate();
  }

  public void TextColor_Set(int Color)
  {
    m_PaintText.setColor(Color);
    drawableStateChanged();
  }
}
