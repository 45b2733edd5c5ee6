/*
 * Binding property ids. Their order matches the name array in DataBinderMapper.
 */
package au.com.daldarex.solar;

public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
    public static final int inverter = 2;
}
