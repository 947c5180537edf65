package com.dallelor.janoslib.debug;

/**
 * Times a piece of work and the steps (splits) within it.
 */
public class Stopwatch
{
    private final String _name;
    private long _start;
    private long _lastSplit;
    private long _stop;
    private final StringBuilder _splits = new StringBuilder();
    private final int _maxSplits;
    private int _splitCount;

    public Stopwatch(String name)
    {
        this(name, Integer.MAX_VALUE);
    }

    /** Notes at most maxSplits splits */
    public Stopwatch(String name, int maxSplits)
    {
        _name = name;
        _maxSplits = maxSplits;
    }

    /** Starts over, forgetting the splits */
    public synchronized void start()
    {
        _start = _lastSplit = System.currentTimeMillis();
        _stop = 0;
        _splits.setLength(0);
        _splitCount = 0;
    }

    /** Notes the time since the last split under a label */
    public synchronized void split(String label)
    {
        long now = System.currentTimeMillis();
        if (_splitCount++ < _maxSplits)
        {
            _splits.append(String.format("\r\n  %s: %d ms", label, now - _lastSplit));
        }
        _lastSplit = now;
    }

    public synchronized void stop()
    {
        _stop = System.currentTimeMillis();
    }

    /** Milliseconds from start to stop, or to now while running */
    public synchronized long getTotalDuration()
    {
        return (0 == _stop ? System.currentTimeMillis() : _stop) - _start;
    }

    @Override
    public synchronized String toString()
    {
        return String.format("%s: %d ms%s", _name, getTotalDuration(), _splits);
    }
}
