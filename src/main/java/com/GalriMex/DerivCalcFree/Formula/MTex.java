package com.GalriMex.DerivCalcFree.Formula;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.GalriMex.DerivCalcFree.FracNum.MathCore;

import java.util.ArrayList;

public class MTex {
    public int type;
    public static final int FT_StCh 		 = 101;	// строка или символ
    public static final int FT_LINE 		 = 102;	// без скобок, базовый тип
    public static final int FT_BRACKETS 	 = 103;	// скобки
    public static final int FT_FRAC 		 = 104;	// дробь
    public static final int FT_EXP			 = 105;	// экспонента:вбок по центру,вверх не больше половины базового
    public static final int FT_ROOT 		 = 106;	// корень любой степени над чем-то, вверх - высота базы+0.2*размерКорня
    public static final int FT_DERIV		 = 107;	// производная-скобки со штрихом вверху

    private int PreBaseFontSize = 0; // под размер шрифта от объекта, NumerFontSize/DeNomFontSize робсчитывается при получении объектом Размера

    public Object MF1 = null; // NumerMF/BracketsMF/ArrMF/ExpBaseMF/RadicandMF
    public Object MF2 = null; // DeNomMF(Знаменатель)/PowerMF(степень)/IndexRootMF(показатель корня)
    public Size size = null; // рассчитывается только при вызове
    public Size sizeMF1 = null;
    public Size sizeMF2 = null;
    private ArrayList<Float> arrW1 = null;
    private ArrayList<Float> arrW2 = null;

    /**
     * A String part is split on operators. If MF1 splits into a list and there is no MF2, the type
     * becomes FT_LINE whatever was requested. For example, "a+b" becomes ["a",'+',"b"].
     */
    public MTex(int type, Object MF1, Object MF2) {
        this.type = type;

        if (MF1 instanceof String) {
            this.MF1 = CreateMFfromString((String) MF1);
            if (this.MF1 instanceof ArrayList && MF2==null)
                this.type = MTex.FT_LINE;
        } else
            this.MF1 = MF1;

        if (MF2 instanceof String)
            this.MF2 = CreateMFfromString((String) MF2);
        else
            this.MF2 = MF2;
    }

    public static MTex fromString(String str) {
        return new MTex(MTex.FT_StCh, str,null);
    }
    /**
     * A negative number becomes a line. For example, -3 gives "-3", which splits into ['-',"3"].
     */
    public static MTex fromInt(int num) {
        return fromString(String.valueOf(num));
    }

    /**
     * Integers are turned into strings, and a negative one becomes a '-' Character followed by its
     * absolute value, so -5 gives ['-',"5"]. A single resulting item is stored directly, not
     * wrapped in a list.
     */
    public void SetMF_FromArr(Boolean bMF1,Object...obj) {
        ArrayList al = new ArrayList();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof Integer) {
                int objI = (int) obj[i];
                if (objI<0)
                    al.add('-');
                al.add( String.valueOf(Math.abs(objI)) );
            } else
                al.add( obj[i] );
        }
        if (bMF1)
            if (al.size()==1)  MF1 = al.get(0);  else   MF1 = al;
        else
        if (al.size()==1)  MF2 = al.get(0);  else   MF2 = al;
    }

    public void SetNum(Object...obj) { SetMF_FromArr(true,obj); }
    public void SetDeNom(Object...obj) { SetMF_FromArr(false,obj); }

    /**
     * Splits only on - + = *. Operators become Character elements and the text between them
     * becomes String elements. For example, "2*x-1" gives ["2",'*',"x",'-',"1"].
     */
    public static Object CreateMFfromString(String MF) {
        int IndxPreCh = -1;
        ArrayList list = new ArrayList();
        Object o = list;
        int i;
        for (i = 0; i < MF.length(); i++) {
            Character ch=MF.charAt(i);
            if (ch=='-' || ch=='+' || ch=='=' || ch=='*') {
                // Skips empty pieces, so adjacent operators such as "x--1" add no empty strings.
                if (i-IndxPreCh>1) list.add(new String(MF.substring(IndxPreCh+1,i)));
                list.add(ch);
                IndxPreCh=i;
            }
        }
        if (i-IndxPreCh>1) list.add(new String(MF.substring(IndxPreCh+1,i)));
        // A single piece is returned unwrapped, so "x" gives "x" and "-" gives the Character '-'.
        // Input that yields no pieces is returned unchanged.
        if (list.size()>0) { if (list.size()==1) o = list.get(0); }
        else o=MF;
        return o;
    }

    // добавить элемент в уже инициализированный ArrayList al
    public static void CreateMF_AddToArr(String strMF, ArrayList al) {
        // A list result is flattened into al, so al never gets a nested list from this call.
        Object RetMF = CreateMFfromString(strMF);
        if (RetMF instanceof ArrayList)  al.addAll((ArrayList) RetMF); // если массив
        else   al.add(RetMF); // если объект
    }
    public static void CreateMF_AddToArr(int iMF, ArrayList al) { CreateMF_AddToArr(String.valueOf(iMF),al); }

    /**
     * Call this before Draw, which reads size, sizeMF1/sizeMF2 and the width lists filled here.
     */
    public Size getSize(int FontSize) { // FontSize - базовый
        this.size = getDim(FontSize);
        return this.size;
    }

    // возвращает Размер всей формулы вместе с ухватывающими скобками !!!
    private Size getDim(int FontSize) { // FontSize-базовый для всей формулы
        if (this.size == null) this.size = new Size();

        // Results are reused while the font size is unchanged. Because PreBaseFontSize starts at
        // 0, a first call with size 0 returns the empty size without measuring anything. A new
        // font size measures from an empty size.
        if (FontSize == PreBaseFontSize)
            return this.size;
        else
            this.size.Set(0, 0, 0, PreBaseFontSize = FontSize);

        // The width lists are created anew for each new font size. calcDimArr appends to them, so
        // they must exist whenever a part is a list.
        if (MF1 instanceof ArrayList) arrW1 = new ArrayList();
        if (MF2 instanceof ArrayList) arrW2 = new ArrayList();

        switch (type) {
            case FT_StCh:
                calcDimObj(MF1, this.size,null);
                sizeMF1 = this.size.Clone();
                break;
            case FT_LINE:
                // An empty list is sized 0x0 here, because calcDimArr would leave Width at -hPadd.
                if (MF1 instanceof ArrayList && ((ArrayList) this.MF1).size() !=0 )
                    calcDimArr(this.size, (ArrayList<?>) MF1, arrW1);
                else {
                    this.size.Width = this.size.Height = 0;
                }
                sizeMF1 = this.size.Clone();
                break;
            case FT_BRACKETS:
            case FT_DERIV:
                calcDimObj(MF1, this.size, arrW1);
                this.sizeMF1 = this.size.Clone();
                // This matches DrawBrackets_Deriv: two brackets of 0.15*height each, plus
                // 2*wLineBracket and 2*hPadd (0.18+0.4=0.58 of the font). For example, height 40
                // at font 40 adds 12+23.2.
                this.size.Width += 2*Consts.wBracket*this.sizeMF1.Height + (2*Consts.wLineBracket + 2*Consts.hPadd)*this.size.FontSize;
                if (type==FT_DERIV)
                    this.size.Width += 0.37f*this.size.FontSize;
                break;
            case FT_FRAC:
                calcDimFrac(this.size);
                break;
            case FT_EXP:
                calcDimExp(this.size);
                break;
            case FT_ROOT:
                calcDimRoot(this.size);
                break;
        }
        return this.size;
    }

    /**
     * A nested MTex is measured at the caller's font size, and its result is copied into size.
     */
    private void calcDimObj (Object MF, Size size, ArrayList<Float> arrW) {
        if (MF ==null) { size.Set(0, 0,0,0); return; } // если ищем размер несуществующего объекта в Дробях или Корне

        if (MF instanceof String) {
            size.Width = MathCore.GetTextW( (String)MF,size.FontSize);
            size.Height = MathCore.GetFontH(size.FontSize);
            size.vCenter = size.Height/2;
        }
        else
        if (MF instanceof Character)
        {
            calcDimSymbol(size, (Character) MF);
        }
        else
        if (MF instanceof ArrayList)
        {
            calcDimArr(size, (ArrayList) MF, arrW);
        }
        else
        if (MF instanceof MTex) { // если вложенная формула класса MTex
            size.Set( ((MTex)MF).getDim(size.FontSize) );
        }
    }

    /**
     * Symbol sizes are truncated to int. At font 40: '-' is 24x2, '=' is 40x6, '+' is 24x24 and
     * '*' is 4x4.
     */
    private void calcDimSymbol(Size size, Character IDsymbol)
    {
        switch (IDsymbol) {
            case '-':
                size.Width = (int)(Consts.MinusLen * size.FontSize);
                size.Height = (int)(Consts.wLine * size.FontSize);
                break;
            case '=':
                size.Width = (int)(1*size.FontSize);
                size.Height = (int)(3*Consts.wLine * size.FontSize);
                break;
            case '+':
                size.Width = (int)(Consts.MinusLen * size.FontSize);
                size.Height = size.Width;
                break;
            case '/':
                size.Width = MathCore.GetTextW("/",size.FontSize);
                size.Height = MathCore.GetFontH(size.FontSize);
                break;
            case '*':
                size.Width = (int)(Consts.RDot * size.FontSize);
                size.Height = (int)(Consts.RDot * size.FontSize);
                break;
        }
        size.vCenter = size.Height/2;
    }

    // просчитывает размеры всех объектов Arr и возвращает КОРРЕКТНЫЕ Высоту, Вес, и центр
    private void calcDimArr(Size size, ArrayList<?> al, ArrayList<Float> arrW) {
        // Width is the sum of element widths plus one hPadd per gap. For example, widths 10, 20,
        // 30 at font 40 give 60+3*8-8=76. Each width is also recorded in arrW for DrawArr.
        float hPadd=Consts.hPadd*size.FontSize;     		// 1.расстояние отступа по горизонтали (м/у элементами мат.формулы): зависит от размера этот отступ
        size.Width = size.Height = size.vCenter = 0;		// the group is measured from empty
        Size sizeObj = new Size();							// 2.переменная с размерами текущего ЭЛЕМЕНТА
        float MaxBottomPart = 0;							// 3.переменная для подсчета максимальной ВысотыЭлемента ниже центра го внутри группы
        sizeObj.FontSize = size.FontSize;					// 4. устанавливаем размер шрифта: ищем размеры элементов базового размера
        // цикл по элементам группы
        for (int i=0; i<al.size(); i++) {
            Object elemObj = al.get(i);
            calcDimObj(elemObj, sizeObj,arrW);
            size.Width += sizeObj.Width+hPadd;				// 5. расчитываем Ширину и Высоту группы
            arrW.add(sizeObj.Width);

            // Elements share one centre line. Height is the tallest part above the centre plus the
            // deepest part below it.
            if (size.vCenter<sizeObj.vCenter) size.vCenter = sizeObj.vCenter;
            if (MaxBottomPart<sizeObj.Height-sizeObj.vCenter) MaxBottomPart = sizeObj.Height-sizeObj.vCenter;
            if (size.Height<size.vCenter + MaxBottomPart) size.Height = size.vCenter + MaxBottomPart; // высота ВСЕЙ ЛинийнойГруппы (ниже + Высота над центральной линией)
        }
        size.Width-=hPadd; // Количество зазоров на 1 меньше, чем элементов
    }

    // получение Размеров Дроби для инициализации всех размеров в Part'ах
    private void calcDimFrac(Size size) {
        if (sizeMF1 ==null || sizeMF2 ==null) { sizeMF1 = new Size(); sizeMF2 = new Size();  }

        // Numerator and denominator use 0.9 of the font, so 40 becomes 36.
        sizeMF1.FontSize = (int)(size.FontSize * 0.9);
        sizeMF2.FontSize = (int)(size.FontSize * 0.9);

        calcDimObj(MF1, sizeMF1,arrW1); calcDimObj(MF2, sizeMF2,arrW2);

        // Adds 0.2 of the part font on each side, 14.4 pixels at part font 36.
        size.Width = (int)(Math.max(sizeMF1.Width, sizeMF2.Width) + sizeMF1.FontSize*2*Consts.hPadd); 	// ширина Дроби
        size.Height = (int)(sizeMF1.Height+sizeMF2.Height + 2*0.125f*sizeMF2.FontSize);			// высота всей дроби
        int MF1_H_Padd = (int)(sizeMF1.Height+0.3f*0.5f*sizeMF2.FontSize);							// высота Ячейки сверху
        size.vCenter = Math.max(size.vCenter, MF1_H_Padd);
        // After this, the part vCenters are offsets from the top of the whole fraction. The
        // numerator's bottom sits 0.1 of its font above the bar at size.vCenter.
        sizeMF1.vCenter = (int)(size.vCenter-Consts.vPadd*sizeMF1.FontSize-(sizeMF1.Height-sizeMF1.vCenter));
        // The denominator's top sits 0.1 of its font below the bar.
        sizeMF2.vCenter = (int)(size.vCenter+Consts.vPadd*sizeMF2.FontSize+sizeMF2.vCenter);
    }

    // получение Размеров степени для инициализации всех размеров в Part'ах
    private void calcDimExp(Size size) {
        if (sizeMF1 ==null || sizeMF2 ==null) { sizeMF1 = new Size(); sizeMF2 = new Size();  }

        sizeMF1.FontSize = size.FontSize;
        // The exponent uses 0.65 of the font (40 gives 26) and is placed after a gap of 0.2 of its
        // font, the same gap DrawExp uses.
        sizeMF2.FontSize = (int)(size.FontSize * 0.65);
        calcDimObj(MF1, sizeMF1,arrW1); calcDimObj(MF2, sizeMF2,arrW2);
        size.Width = (int)(sizeMF1.Width + sizeMF2.FontSize*Consts.hPadd + sizeMF2.Width);
        // The exponent overlaps the upper half of the base, so only half the base height adds to
        // the total.
        size.Height = (int)(sizeMF1.Height*Consts.ascentExp+sizeMF2.Height);

        // The base's centre, measured from the top of the box.
        int Y0BaseLine = (int)(size.Height-sizeMF1.Height/2);
        size.vCenter = Math.max(size.vCenter, Y0BaseLine);
        // DrawExp draws the base at the caller's centre line and the exponent's centre
        // sizeMF2.vCenter below the box top.
        sizeMF1.vCenter = size.vCenter; // vCenterMF1 для степени = AbsCenterBox
        sizeMF2.vCenter = (int)(sizeMF2.Height/2); // vCenterMF2 для степени = sizeMF2.Height/2 относит. BoxExpX
    }

    // получение Размеров корня для инициализации всех размеров в Part'ах
    private void calcDimRoot(Size size) {
        if (sizeMF1 ==null || sizeMF2 ==null) { sizeMF1 = new Size(); sizeMF2 = new Size();  }

        sizeMF1.FontSize = size.FontSize;
        // The index uses 0.6 of the font, and the radical is 0.6 of the radicand font wide.
        sizeMF2.FontSize = (int)(size.FontSize * 0.6);

        calcDimObj(MF1, sizeMF1,arrW1); calcDimObj(MF2,sizeMF2,arrW2);

        float wRadical = Consts.wRadical*sizeMF1.FontSize;
        // The index may overhang half the radical. Only the excess widens the root: at font 40 the
        // radical is 24, so an index 10 wide adds 0 and one 20 wide adds 8.
        float wlIndexRoot = (sizeMF2.Width - wRadical/2);
        if  (wlIndexRoot<0) wlIndexRoot = 0;

        size.Width = (int)(wlIndexRoot+wRadical + sizeMF1.Width);
        // The extra 0.2 of the font above the radicand holds the vinculum.
        size.Height = (int)(sizeMF1.Height + sizeMF1.FontSize*Consts.hVincRise); // высота подкоренного выражения + отступ сверху 0.2*sizeMF1.FontSize

        int MF1_H_Padd = (int)(sizeMF1.vCenter+sizeMF1.FontSize*Consts.hVincRise);
        size.vCenter = Math.max(size.vCenter, MF1_H_Padd);
        sizeMF2.vCenter = (int)(sizeMF2.Height/2);
    }

    public void Draw(Canvas canvas, float StartX, float vAbsCenter) {
        switch (type) {
            case FT_LINE:
                // по координатам левого нижнего угла и центральной линии вызываем дочернюю функцию
                DrawArr(canvas, (ArrayList) MF1, StartX, vAbsCenter, this.size, arrW1);
                break;
            case FT_StCh:
                DrawObj(canvas, MF1,StartX, vAbsCenter, this.size,null,this.size.Width);
                break;
            case FT_BRACKETS:
            case FT_DERIV:
                DrawBrackets_Deriv(canvas, this.MF1, StartX, vAbsCenter, this.arrW1);
                break;
            case FT_FRAC:
                DrawFrac(canvas, StartX, vAbsCenter);
                break;
            case FT_EXP:
                DrawExp(canvas, StartX, vAbsCenter);
                break;
            case FT_ROOT:
                DrawRoot(canvas, StartX, vAbsCenter);
        }
    }

    private void DrawObj(Canvas canvas, Object MF, float StartX, float vAbsCenter,Size size, ArrayList<Float> ArrW, float ChW) {
        if (MF instanceof String) {
            MathCore.SetFontSize(size.FontSize);
            canvas.drawText((String) MF, StartX, MathCore.GetFontBaseLine(vAbsCenter, size.FontSize), MathCore.textPaint);
        } else
        if (MF instanceof Character)
        {
            DrawSymbol(canvas, StartX, vAbsCenter, (Character) MF, size, ChW );
        } else
        if (MF instanceof ArrayList)
        {
            // по координатам левого нижнего угла и центральной линии вызываем дочернюю функцию
            DrawArr(canvas, (ArrayList) MF, StartX, vAbsCenter, size,ArrW);
        } else
        if (MF instanceof MTex)  { // если вложенная формула класса MTex
            ((MTex)MF).Draw(canvas, StartX, vAbsCenter);
        }
    }

    // Метод отрисовки для ArrayList
    // по координатам левого нижнего угла и центральной линии ВЫЧЕРЧИВАЕТ линейную группу. Входящие корды - точный Лев.нижний угол и центр всей линейной группы.
    private void DrawArr(Canvas canvas, ArrayList<?> al, float StartX, float vAbsCenter,Size size, ArrayList<Float> ArrW) {
        // Steps by the widths recorded in calcDimArr plus hPadd, so ArrW must hold at least one
        // entry per element, in order.
        float hPadd = Consts.hPadd*size.FontSize; 	// отступ по горизонтали (м/у элементами мат.формулы): зависит от размера этот отступ

        for (int i=0; i<al.size(); i++) {
            Object elemObj = al.get(i);
            DrawObj(canvas, elemObj,StartX, vAbsCenter, size,null, ArrW.get(i));
            StartX+=ArrW.get(i) + hPadd;
        }
    }

    // Отрисовывает скобки при Необходимости группировки и Производную (скобки со штрихом)
    private void DrawBrackets_Deriv(Canvas canvas, Object MF, float StartX, float vAbsCenter, ArrayList<Float> ArrW) {
        float wBracket = this.sizeMF1.Height*Consts.wBracket;
        float wLineBracket = Consts.wLineBracket*this.size.FontSize;
        float hPadd=Consts.hPadd*this.size.FontSize;

        // Layout from left to right: line width, bracket, hPadd, content, hPadd, bracket. This
        // matches the width added in getDim.
        StartX += wLineBracket;
        DrawBracket(canvas, MathCore.strokeBrackets, StartX, wBracket, this.sizeMF1.Height, vAbsCenter, true);
        StartX += wBracket + hPadd;
        DrawObj(canvas, MF,StartX, vAbsCenter, this.size,ArrW,0);
        StartX += sizeMF1.Width+hPadd;
        DrawBracket(canvas, MathCore.strokeBrackets, StartX, wBracket, this.sizeMF1.Height, vAbsCenter, false);

        if (type==FT_DERIV) { // для типа Деривативы рисуем штрих вверху
            float wDash = Consts.wDash*this.sizeMF1.FontSize;
            float hDash = Consts.hDash*this.sizeMF1.FontSize;
            float wLineDash = Consts.wLineDash*this.sizeMF1.FontSize;
            float YtopMF1 = vAbsCenter-this.sizeMF1.Height/2;

            MathCore.SetLineW(wLineDash);
            // Moves past the right bracket to draw the slanted dash, which rises from hDash below
            // the content top to the top itself.
            StartX += wLineBracket/2+wBracket+hPadd+wLineDash/2;
            canvas.drawLine(StartX,YtopMF1+hDash, StartX+wDash,YtopMF1, MathCore.strokePaint);
        }
    }

    /*
    * рисовать дугу по Координатам X,Y объекта (T,L) H*/
    private void DrawBracket(Canvas canvas, Paint paint, float StartX, float Width, float Height, float BaseLine, boolean bLeft) {
        // Вычисляем параметры дуги
        double A = 4*Math.atan(2.0*Width/Height);
        // Width is the bow depth (sagitta) and Height is the chord. For the arc angle A,
        // tan(A/4)=2*Width/Height and cos(A/2)=(1-t²)/(1+t²). For example, Width 6 and Height 40
        // give A≈66.8° and r≈36.3.
        double AGrad = A*180/Math.PI;
        double Tg_A_4 = 2.0*Width/Height;
        double cos_A_2 = (1-Tg_A_4*Tg_A_4)/(1+Tg_A_4*Tg_A_4);
        // Radius from the sagitta: Width = r*(1-cos(A/2)).
        double r = Width/(1-cos_A_2);
        // создаем RectF + варьируем углами поворота в зависимости от того Левая это скобка или Правая
        RectF rCircle; float startAngle;
        // The circle touches StartX on the left for a left bracket, or StartX+Width on the right
        // for a right bracket. The arc is centred vertically on BaseLine.
        if (bLeft) {
            rCircle = new RectF(StartX, (float)(BaseLine-r), (float)(StartX+2*r),(float)(BaseLine+r));
            startAngle = (float)(180-AGrad/2);
        } else {
            rCircle = new RectF((float)(StartX-2*r+Width), (float)(BaseLine-r), StartX+Width,(float)(BaseLine+r));
            startAngle = (float)(-AGrad/2);
        }
        canvas.drawArc(rCircle, startAngle, (float)AGrad, false, paint);
    }

    // отрисовка отдельного символа: по координатам левого нижнего угла и центра вычерчиваем этот символ
    private void DrawSymbol(Canvas canvas, float StartX, float vAbsCenter, Character SymbolCode, Size size, float Width) {
        MathCore.SetLineW(Consts.wLine*size.FontSize);
        switch (SymbolCode) {
            case '-':
                canvas.drawLine(StartX, vAbsCenter, StartX + Width, vAbsCenter, MathCore.strokePaint);
                break;
            case '=':
                float IhPadd = Consts.hPadd*size.FontSize;
                // The two '=' strokes are 0.1 of the font above and below the centre (±4 at font
                // 40), and each is inset by hPadd from both ends.
                int hGap = (int)(size.FontSize*2*Consts.wLine);
                canvas.drawLine(StartX + IhPadd, vAbsCenter-hGap, StartX + Width-IhPadd, vAbsCenter-hGap, MathCore.strokePaint);
                canvas.drawLine(StartX + IhPadd, vAbsCenter+hGap, StartX + Width-IhPadd, vAbsCenter+hGap, MathCore.strokePaint);
                break;
            case '+':
                // The vertical stroke is as long as the horizontal one and is centred on the
                // centre line.
                float X = StartX + Width/2; float YTop = vAbsCenter-Width/2;
                canvas.drawLine(X, YTop,
                                X, YTop + Width, MathCore.strokePaint);
                canvas.drawLine(StartX, vAbsCenter,
                                StartX + Width, vAbsCenter, MathCore.strokePaint);
                break;
            case '*':
                canvas.drawCircle(Width/2+StartX, vAbsCenter, Consts.RDot * size.FontSize / 2, MathCore.textPaint);
                break;
            case '/':
                MathCore.SetFontSize(size.FontSize);
                canvas.drawText("/", StartX, MathCore.GetFontBaseLine(vAbsCenter, size.FontSize), MathCore.textPaint);
                break;
        }
    }

    // Отрисовка дроби
    private void DrawFrac(Canvas canvas, float StartX, float vAbsCenter) {
        // Both parts are centred horizontally in the fraction width, and the bar is drawn on the
        // caller's centre line.
        float StartX_MF1 = StartX + (this.size.Width-this.sizeMF1.Width)/2;
        DrawObj(canvas, MF1, (int)StartX_MF1, vAbsCenter - (this.size.vCenter-this.sizeMF1.vCenter), this.sizeMF1, this.arrW1, 0);

        float StartX_MF2 = StartX + (this.size.Width-this.sizeMF2.Width)/2;
        DrawObj(canvas, MF2, (int)StartX_MF2, vAbsCenter + (this.sizeMF2.vCenter-this.size.vCenter), this.sizeMF2, this.arrW2, 0);

        MathCore.SetLineW(Consts.wLine*this.size.FontSize);
        canvas.drawLine(StartX, vAbsCenter, StartX + this.size.Width, vAbsCenter, MathCore.strokePaint); // линия между Нумератором и Знаменателем
    }

    // Отрисовка степени
    private void DrawExp(Canvas canvas, float StartX, float vAbsCenter) {
        DrawObj(canvas, MF1, StartX, vAbsCenter, this.sizeMF1, arrW1,0);
        // Uses the same gap as calcDimExp, so the widths agree.
        float StartX_MF2 = StartX + this.sizeMF1.Width + this.sizeMF2.FontSize*Consts.hPadd;
        DrawObj(canvas, MF2, StartX_MF2, vAbsCenter - (this.size.vCenter-this.sizeMF2.vCenter), this.sizeMF2, arrW2, 0);
    }

    // Отрисовка Корня
    private void DrawRoot(Canvas canvas, float StartX, float vAbsCenter) {
        // Top and bottom come from the caller's centre line and size.vCenter.
        float Ybottom = vAbsCenter+(this.size.Height-this.size.vCenter);
        float Ytop = vAbsCenter-this.size.vCenter;
        float wLine = Consts.wLine * this.size.FontSize;
        float wRadical = Consts.wRadical * this.sizeMF1.FontSize;

        // индекс Корня
        float wlIndexRoot = (this.sizeMF2.Width - wRadical/2);
        if  (wlIndexRoot<0) wlIndexRoot = 0;
        float StartRadX = wlIndexRoot + StartX;

        Path path = new Path();
        // начальная точка хвостика корня - на половине высоты подкоренного выражения
        float Y1 = Ybottom-this.sizeMF1.Height*Consts.hTailRadical;
        path.moveTo(StartRadX, Y1);
        // For a one-line radicand, Height equals the font height, so A=2 and the bottom of the
        // check mark is a third of the way across the radical. Taller radicands move it right.
        float A = 2*MathCore.GetFontH(this.sizeMF1.FontSize)/this.sizeMF1.Height;
        float X2 = wRadical / (1+A); // X нижней точки ковшика
        // Points are inset by wLine so the stroke stays inside the box.
        path.lineTo(StartRadX+X2, Ybottom-wLine);
        path.lineTo(StartRadX+wRadical, Ytop + wLine);
        path.lineTo(this.size.Width + StartX, Ytop + wLine);
        MathCore.SetLineW(wLine);
        canvas.drawPath(path, MathCore.strokePaint);
        // отрисовка дочерних элементов (Степень + подкоренное выражение)
        DrawObj(canvas, this.MF1, StartRadX+wRadical, vAbsCenter, this.sizeMF1, this.arrW1, 0); // подкоренное выражение
        // The index's bottom rests at the height where the radical's tail starts.
        DrawObj(canvas, this.MF2, StartX, Y1-(this.sizeMF2.Height-this.sizeMF2.vCenter), this.sizeMF2, this.arrW2, 0); // Степень Радикала
    }
}
