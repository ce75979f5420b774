/*
 * A block iterator that ends only on an empty block.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

/**
 * A DbPrefetchIterator that does not take a short block as the end: it stops only at a block with
 * no rows, for executors that switch to another query (another table) when one runs out.
 */
public class DbLenientPrefetchIterator<T> extends DbPrefetchIterator<T>
{
  public DbLenientPrefetchIterator(
    QueryExecutor executor,
    ResultSetParser<T> parser,
    int queryBlockSize
  )
  {
    super(executor, parser, queryBlockSize);
  }

  @Override
  protected boolean isLastBlock(int rowsRead)
  {
    // With a block size of 100, a first block of 40 rows does not end the iteration: the next
    // query starts at offset 40.
    return rowsRead == 0;
  }
}
