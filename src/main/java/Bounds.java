/**
 * Exposes one shared four-element integer array as an interface constant.
 */
interface Bounds
{

    public static final int values[] = {
        300, 300, 50, 150
    };

}
