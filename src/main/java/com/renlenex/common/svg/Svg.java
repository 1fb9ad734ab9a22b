package com.renlenex.common.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

public class Svg implements Parcelable
{
    private final static String TAG = Svg.class.getSimpleName(); 

    public SvgBean bean = null;
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    private float scale = 1;

    /**
     * Only bean and scale go through the parcel; paint and the matrices start fresh on the
     * receiving side.
     */
    public Svg(Parcel in)
    {
        // Reads bean, then scale, in the same order writeToParcel writes them. Changing one side
        // alone misreads the parcel.
        this.bean = (SvgBean)in.readSerializable();
        this.scale = in.readFloat();
    }

    /**
     * Reads an SVG file from the assets, e.g. "images/cliparts/animals/cat.svg".
     */
    public Svg(Context context, String assetPath)
    {
        this.bean = SvgBean.fromAsset(context.getAssets(), assetPath);
    }

    public float getWidth()
    {
        return bean.getWidth() * scale;
    }

    public float getHeight()
    {
        return bean.getHeight() * scale;
    }

    /**
     * Paints the SVG at its size times scale, then through transform when it is not null. alpha
     * (0 to 255) scales all opacities; color stands for currentColor and unspecified fills; fill
     * and stroke choose which parts are painted.
     */
    public void draw(Canvas canvas, int alpha, int color, boolean fill, boolean stroke, Matrix transform)
    {
        matrix.setScale(scale, scale);
        tempMatrix.set(matrix);
        if (transform != null)
        {
            tempMatrix.postConcat(transform);
        }
        bean.draw(canvas, tempMatrix, paint, alpha, color, fill, stroke);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeSerializable(this.bean);
        dest.writeFloat(this.scale);
    }

    public static final Parcelable.Creator<Svg> CREATOR = new Parcelable
            .Creator<Svg>()
    {
        public Svg createFromParcel(Parcel in)
        {
            return new Svg(in);
        }

        public Svg[] newArray(int size)
        {
            return new Svg[size];
        }
    };
}
