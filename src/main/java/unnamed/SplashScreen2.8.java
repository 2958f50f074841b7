package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen2 extends GameCanvas implements GameTables {
  public static int lineHeight=systemFont.getHeight();
  public static int glyphWidth=systemFont.charWidth('字');
  public static String message;
  public static String text="";
  public static byte[] largeBuffer=new byte[1569];
  public static byte[] smallBuffer=new byte[876];
  public static int status;
  public static byte[] flags=new byte[2000];
  /**
   * config[1] is read on a 0-10 scale. config[0], config[3] and config[5] select sprite cells.
   */
  public static byte[] config={1,10,10,1,1,1 ,0,0,0,0,0,0 ,0,0,0,0,0,0 ,0,0,0,0,0,0 ,0,0,0,0,0,0};
  public static int tick;

  public static Graphics g;
  public static Image[] images=new Image[128];
  public static Image font=null;
  public static Image digitSheet =null;
  public static Image background=null;
  public static Image buttonSheet2 =null;
  public static Image aboutImage =null;
  public static int[] stateArgs={0,0,0,0,0};
  public static int inputMode=0;
  public static int selectedRow=0;
  public static int eventIndex=0;
  public static int canSave=0;
  public static int scrollPos=0;
  public static int coinTotal=0;
  public static int[] barWidths=new int[96];
  private static int buyChoice=0;
  private static int buyRow=0;
  private static int arrowBounce=0;
  public static int purchaseStep=0;

  public void drawPage(int page){
    int baseX=48;
    // Page 0 starts at y=37 with a 169-high panel. Page 1 starts at y=9 with a 197-high panel,
    // leaving 28 extra pixels for more rows.
    int baseY=40-page*28-3;
    drawPanel(baseX-32,baseY,208,169+page*28,0);
    drawPanel(baseX+5,baseY+6,134,23,2);
    if(page==1){
      drawImageRegion(g,images[3],172,109,9,11,0,baseX+25,baseY+12,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,images[3],181,109,9,11,0,baseX+111,baseY+12,Graphics.LEFT|Graphics.TOP);
    }
    if(inputMode==0){
      drawImageRegion(g,background,0,0,36,18,0,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      drawPanel(baseX,baseY+38,38,38,3);
      g.drawImage(images[21],baseX+4,baseY+40,Graphics.TOP|Graphics.LEFT);
      drawImageRegion(g,buttonSheet2,90,72,36,18,0,baseX+2,baseY+81,Graphics.TOP|Graphics.LEFT);
      g.setColor(7486749);
      int y2=0;
      for(int item=0;item<6;item++){
        drawLetters(g,GameTables.statNames[item],font,baseX+53,baseY+36+item*14);
        int value;
        switch(item){
          case 1: {
            value=getObjStat(0,0);
            break;
          }
          case 2: {
            value=getObjStat(0,1);
            break;
          }
          case 3: {
            value=getObjStat(0,2);
            break;
          }
          case 4: {
            value=coinTotal;
            break;
          }
          case 5: {
            value=getObjStat(0,-1);
            break;
          }
          default: {
            value=flags[4];
            break;
          }
        }
        if(item==5&&flags[4]==40){
          g.drawString("------",baseX+125-30,baseY+36+70,Graphics.TOP|Graphics.LEFT);
        } else {
          // digits are drawn right to left
          int x=125;
          // A do-while always draws at least one digit, so a value of 0 still shows "0". Each step
          // moves 8 pixels left.
          do {
            drawNumber(g,value%10,digitSheet,baseX+x+15,baseY+36+item*14);
            value/=10;
            x-=8;
          } while(value>=1);
          if(item==1){
            y2=x;
          }
        }
      }
      // The 6-pixel glyph at column 80 of digitSheet goes just left of the last digit of row 1.
      // barWidths[0] is then drawn further left, so the row reads barWidths[0], glyph,
      // getObjStat(0,0). For 123, the digits sit at x=125,117,109, the glyph at 101 and the other
      // number from 93.
      g.drawRegion(digitSheet,80,0,6,12,0,baseX+y2+15,baseY+36+14,Graphics.TOP|Graphics.LEFT);
      y2-=8;
      int y3=barWidths[0];
      do {
        drawNumber(g,y3%10,digitSheet,baseX+y2+15,baseY+36+14);
        y3/=10;
        y2-=8;
      } while(y3>=1);
      drawImageRegion(g,images[3],111,193,13,10,0,baseX-1,baseY+107,Graphics.TOP|Graphics.LEFT);
      drawNumber(g,flags[5],digitSheet,baseX+17,baseY+106);
      drawPanel(baseX-10,baseY+122,164,3*lineHeight+6,4);
      if(flags[11]+flags[12]>0){
        drawImageRegion(g,images[3],156,112,8,5,0,baseX+155,baseY+129,Graphics.TOP|Graphics.LEFT);
        drawImageRegion(g,images[3],164,112,8,5,0,baseX+155,baseY+129+3*lineHeight-5,Graphics.TOP|Graphics.LEFT);
      }
      // The icon and the three text entries follow flags[49]-10. A value of 10 uses source x=180
      // and entries 65-67, and 11 uses x=197 and entries 68-70.
      drawImageRegion(g,images[3],180+17*(flags[49]-10),203-23,17,14,0,baseX-3,baseY+122+(3*lineHeight+8)/2-7,Graphics.LEFT|Graphics.TOP);
      // text is drawn twice: a dark shadow, then white one pixel higher
      for(int item=0;item<2;item++){
        if(item==0){
          g.setColor(7486749);
        } else {
          g.setColor(16777215);
        }
        for(int item2=0;item2<3;item2++){
          int char1=65;
          char1+=(flags[49]-10)*3;
          drawTextEntry(char1+item2,baseX+20,baseY+127+lineHeight*item2-item,Graphics.TOP|Graphics.LEFT);
        }
      }
    } else if(inputMode==1){
      drawImageRegion(g,background,36,0,36,18,0,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      g.setColor(13480554);
      g.fillRect(baseX+5,baseY+38+buyRow*25,134,25);
      drawPanel(baseX-10,baseY+145,164,2*lineHeight+6,4);
      for(int item=0;item<4;item++){
        drawImageRegion(g,images[3],163,196-3,14,14,0,baseX+13,baseY+42+item*25,Graphics.LEFT|Graphics.TOP);
        g.setColor(7486749);
        int char1=92;
        // Rows with flag value 1 show entry 74+item*3+buyChoice*3. All others show entry 92.
        if(flags[13+item+buyChoice]==1){
          char1=74+item*3+buyChoice*3;
        }
        drawTextEntry(char1,baseX+33,baseY+42+item*25,Graphics.TOP|Graphics.LEFT);
      }
      for(int item=0;item<6;item++){
        if(item==eventIndex){
          for(int item2=0;item2<2;item2++){
            if(item2==0){
              g.setColor(7486749);
            } else {
              g.setColor(16777215);
            }
            int char1=93;
            // The chosen event shows two consecutive entries on two lines, either from 75+item*3
            // or, when its flag is not 1, from 93 and 94.
            if(flags[13+item]==1){
              char1=75+item*3;
            }
            drawTextEntry(char1+0,120,baseY+151-item2-1,Graphics.TOP|Graphics.HCENTER);
            drawTextEntry(char1+1,120,baseY+151+lineHeight+1-item2-2,Graphics.TOP|Graphics.HCENTER);
          }
        }
      }
      // The arrows show only when more events exist in that direction, within 0..5.
      if(eventIndex<5){
        drawImageRegion(g,images[3],181,109,9,11,5,baseX+145,baseY+125+arrowBounce,Graphics.LEFT|Graphics.TOP);
      }
      if(eventIndex>0){
        drawImageRegion(g,images[3],172,109,9,11,5,baseX+145,baseY+40-arrowBounce,Graphics.LEFT|Graphics.TOP);
      }
    } else if(inputMode==2){
      drawImageRegion(g,background,72,0,36,18,0,120,baseY+8,Graphics.TOP|Graphics.HCENTER);
      // Rows in this mode sit 6 pixels higher than the panel base.
      baseY-=6;
      g.setColor(13480554);
      g.fillRect(baseX+5,baseY+40+selectedRow*20,134,20);
      g.setColor(7486749);
      g.fillRect(baseX+98,baseY+66,38,9);
      drawImageRegion(g,buttonSheet2,0,0,36,18,0,baseX+13,baseY+41,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,buttonSheet2,36,0,72,18,0,baseX+13,baseY+41+20,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,buttonSheet2,108,0,36,18,0,baseX+13,baseY+41+40,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,buttonSheet2,0,18,72,18,0,baseX+13,baseY+41+60,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,buttonSheet2,72,18,72,18,0,baseX+13,baseY+41+80,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,buttonSheet2,0,36,72,18,0,baseX+13,baseY+41+100,Graphics.LEFT|Graphics.TOP);
      if(page==1){
        drawImageRegion(g,buttonSheet2,72,36,72,18,0,baseX+13,baseY+41+120,Graphics.LEFT|Graphics.TOP);
        if(canSave==0){
          drawImageRegion(g,buttonSheet2,0,54,90,18,0,baseX+13,baseY+41+140,Graphics.LEFT|Graphics.TOP);
        }
        drawImageRegion(g,buttonSheet2,0,72,90,18,0,baseX+13,baseY+41+140,Graphics.LEFT|Graphics.TOP);
      }
      // Integer scaling of a 36-pixel bar by config[1]/10: 10 gives 36, 5 gives 18, 0 gives
      // nothing.
      drawImageRegion(g,images[3],116,203,36*config[1]/10,8,0,baseX+99,baseY+66,Graphics.LEFT|Graphics.TOP);
      int y2=0;
      g.setColor(10960128);
      // Only items 0 and 3 get a toggle. Item 3 is lifted 20 pixels so it lands on the third row
      // at y+81. The source x is 90+config[item]*18, so each value picks an adjacent 18-pixel
      // cell.
      for(int item=0;item<4;item++){
        if(item==1){
          continue;
        } else if(item==2){
          continue;
        }
        if(item>2){
          y2=20;
        } else {
          y2=0;
        }
        drawImageRegion(g,buttonSheet2,90+config[item]*18,54,18,18,0,baseX+117,baseY+41+20*item-y2,Graphics.LEFT|Graphics.TOP);
      }
      drawImageRegion(g,buttonSheet2,144,config[5]*18,36,18,0,baseX+99,baseY+41+80,Graphics.LEFT|Graphics.TOP);
    }
  }
  public void drawHeader(Graphics g) {
    // Nothing is drawn while billing is active.
    if(BillingUtil.isActive()){
      return;
    }
    int baseX=48;
    int baseY=stateArgs[0]==100?12:18;
    drawPanel(baseX-32,baseY-3,208,197,0);
    drawPanel(baseX+5,baseY+3,134,23,2);
    {
      drawImageRegion(g,background,36,18,72,18,0,120,baseY+5,Graphics.TOP|Graphics.HCENTER);
      g.drawImage(aboutImage,120,baseY+35,Graphics.TOP|Graphics.HCENTER);
    }
  }
  public void drawExtraMenu(Graphics g){
    int baseX=48;
    int baseY=stateArgs[0]==100?12:18;
    drawPanel(0,0,240,240,0);
    drawPanel(baseX+5,5,134,lineHeight+4,2);
    g.setColor(16777215);
    g.drawString("更多乐趣",120,7,Graphics.TOP|Graphics.HCENTER);
    g.setColor(13480554);
    // The highlight uses the same lineHeight+2 step as the option rows below, so purchaseStep 1
    // covers the second line.
    g.fillRect(28,39+purchaseStep*(lineHeight+2),184,lineHeight+2);
    g.setColor(7486749);
    g.drawString("等级提高5级",30,40,Graphics.TOP|Graphics.LEFT);
    g.drawString("攻击力提高5点",30,40+(lineHeight+2),Graphics.TOP|Graphics.LEFT);
  }
  public void drawStagePanel(int y){
    int baseX=48;
    int baseY=24-y*12;
    drawPanel(baseX-32,baseY-3,208,197,0);
    drawPanel(baseX+5,baseY+3,134,23,2);
    {
      drawImageRegion(g,background,108,0,36,18,0,120,baseY+5,Graphics.TOP|Graphics.HCENTER);
      drawImageRegion(g,images[3],172,109,9,11,0,baseX+25,baseY+9,Graphics.LEFT|Graphics.TOP);
      drawImageRegion(g,images[3],181,109,9,11,0,baseX+111,baseY+9,Graphics.LEFT|Graphics.TOP);
    }
    g.setColor(7486749);
    // From here y is reused as the running line offset, not the page argument.
    y=39;
    for(int item=0;item<9;item++){
      // Each page lists nine consecutive entries. Page 0 shows 200-208, page 1 shows 209-217.
      int charCode=200+scrollPos*9+item;
      int y2=y;
      y+=lineHeight+2;
      int height=drawTextEntry(charCode,baseX-5,baseY+y2-8,Graphics.TOP|Graphics.LEFT);
      // an entry that reports -1 takes a shorter line step
      if(height==-1){
        y-=7;
      }
    }
    // A one-digit page number starts 18 pixels left of centre and a two-digit one 26, so both end
    // before the glyph at x=112.
    drawNumber(g,scrollPos+1,digitSheet,120-(scrollPos+1<10?18:26),baseY+44+135);
    drawImageRegion(g,digitSheet,80,0,6,12,0,112,baseY+44+135,Graphics.TOP|Graphics.LEFT);
    drawNumber(g,18,digitSheet,120,baseY+44+135);
    // Pages 13, 15, 16 and 17 add a 24x24 icon beside their first entry.
    if(scrollPos==13){
      drawImageRegion(g,images[3],216,0,24,24,0,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==15){
      drawImageRegion(g,images[3],192,0,24,24,0,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
      drawImageRegion(g,images[3],216,120,24,24,0,baseX+60+2*glyphWidth+1-13,baseY+50,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==16){
      drawImageRegion(g,images[3],216,48,24,24,0,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
    if(scrollPos==17){
      drawImageRegion(g,images[3],168,0,24,24,0,baseX-13,baseY+47-1,Graphics.TOP|Graphics.LEFT);
    }
  }
}
