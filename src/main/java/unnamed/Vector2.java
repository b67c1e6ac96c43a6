package unnamed;

/** A 2D vector; normalize() makes it 16.16 fixed point of length 1. */
public final class Vector2 {

    public int x;
    public int y;

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void normalize()
    {
        // The length times 256, so that short vectors keep their precision.
        int length = sqrt(((long)x * x + (long)y * y) << 16);
        if(length == 0)
            return;
        x = (int)(((long)x << 24) / length);
        y = (int)(((long)y << 24) / length);
    }

    /** The integer square root; 0 for a negative n. */
    static int sqrt(long n)
    {
        long root = 0;
        long bit = 1L << 62;
        while(bit > n)
            bit >>= 2;
        while(bit != 0)
        {
            if(n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int)root;
    }
}
