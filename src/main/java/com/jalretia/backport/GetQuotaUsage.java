/*
 * Collects per-account quota usage for every domain a requester administers and returns it as one
 * list ordered by a chosen field. For each domain, getQuotaUsage either sends one typed GetQuota
 * request to the current server (version 8 and later) or sends an XML quota-usage request to every
 * mailbox server from a thread pool and sorts the combined replies. The per-domain lists, each
 * already ordered, are then merged by repeatedly taking the lowest-ranked head under
 * QuotaComparator. The comparator is built from the sortBy string in both places, so partial and
 * final orders agree.
 */
package com.jalretia.backport;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Account;
import org.openzal.zal.AccountQuotaInfo;
import org.openzal.zal.AdministrationConstants;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.XMLElement;
import org.openzal.zal.ZAuthToken;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.soap.GetQuotaRequest;
import org.openzal.zal.soap.GetQuotaResponse;
import org.openzal.zal.soap.RemoteSoapProvisioning;
import org.openzal.zal.soap.SoapElement;
import org.openzal.zal.soap.SoapTransport;

public class GetQuotaUsage {
    /**
     * Source of the Zimbra system account and of the mailbox server list; set once by the
     * constructor.
     */
    private Provisioning mProvisioning;

    public GetQuotaUsage(Provisioning provisioning) {
        mProvisioning = provisioning;
    }

    /**
     * Gathers one sorted list per administered domain, skipping empty ones, then merges them into
     * a single list in the order given by sortBy and sortAscending. Domains are queried one after
     * another, each against the current server, and a failure in any domain query propagates and
     * ends the whole call.
     */
    public List<UserQuotaUsage> getAllQuotaUsages(Account requester, String sortBy, boolean sortAscending, boolean refresh) throws ZimbraException, ZxError {
        // The system account, not the requester, is what the per-domain queries authenticate as on
        // the pre-8 path; requester only decides which domains are included.
        Account zimbraAccount = mProvisioning.getZimbraUser();
        List<Domain> administeredDomains = ZxAdminUtils.getAdministeredDomains(mProvisioning, requester);
        List<LinkedList<UserQuotaUsage>> partialLists = new ArrayList<>(administeredDomains.size());

        for (Domain domain : administeredDomains) {
            LinkedList<UserQuotaUsage> tempList = getQuotaUsage(ZEConfig.getCurrentServer(), domain.getName(), 0, 0, sortBy, sortAscending, refresh, zimbraAccount);
            // Only non-empty lists are kept, which is what lets getNext call getFirst on every
            // list without a check.
            if (!tempList.isEmpty()) {
                partialLists.add(tempList);
            }
        }

        // Any other sortBy value leaves all four flags false, so the comparator returns 0 for
        // every pair and the merge drains the lists in position order.
        boolean sortByTotal = sortBy.equals("totalUsed");
        boolean sortByQuota = sortBy.equals("quotaLimit");
        boolean sortBypercent = sortBy.equals("percentUsed");
        boolean sortByAccount = sortBy.equals("account");
        Comparator<UserQuotaUsage> comparator = new QuotaComparator(sortByTotal, sortByQuota, sortBypercent, sortByAccount, sortAscending);

        List<UserQuotaUsage> quotaUsageList = new ArrayList<>();
        UserQuotaUsage next;
        // getNext returns null only once every partial list has been emptied and removed, so each
        // entry is taken exactly once.
        while ((next = getNext(partialLists, comparator)) != null) {
            quotaUsageList.add(next);
        }
        return quotaUsageList;
    }

    /**
     * Performs one step of a k-way merge: scans the head of every list, takes the one the
     * comparator ranks lowest, and removes it from its list. Ties keep the earlier list, because
     * only a strictly negative comparison replaces the candidate. For heads with used 300, 120 and
     * 120 under ascending totalUsed, the second list wins and the third waits for the next call.
     */
    private UserQuotaUsage getNext(
            List<LinkedList<UserQuotaUsage>> partialLists,
            Comparator<UserQuotaUsage> comparator) {
        if (partialLists.isEmpty()) return null;

        int nextPos = 0;
        UserQuotaUsage next = partialLists.get(0).getFirst();

        int size = partialLists.size();
        for (int i=1; i < size; i++) {
            final UserQuotaUsage qu = partialLists.get(i).getFirst();
            if (comparator.compare(qu, next) < 0) {
                nextPos = i;
                next = qu;
            }
        }

        LinkedList<UserQuotaUsage> listToBeCut =  partialLists.get(nextPos);
        listToBeCut.removeFirst();

        // Dropping the exhausted list keeps every remaining list non-empty; removing by index is
        // fine here because the scan above has finished.
        if (listToBeCut.isEmpty()) {
            partialLists.remove(nextPos);
        }

        return next;
    }


    /**
     * Returns the usage of one domain's accounts in sortBy order. limit and offset are forwarded
     * as given; the caller passes 0 for both.
     */
    private LinkedList<UserQuotaUsage> getQuotaUsage(String server, String domain, Integer limit, Integer offset, String sortBy, Boolean sortAscending, Boolean refresh, Account requester) throws ZimbraException {
        // Version 8 and later ask the named server through a single typed GetQuota request that
        // carries the sort and refresh options. Older versions fall back to a raw XML request sent
        // to every mailbox server.
        if (ZimbraVersion.current.isAtLeast(8)) {
            LinkedList<UserQuotaUsage> result = new LinkedList<>();
            GetQuotaResponse resp = RemoteSoapProvisioning.invokeJaxb(
                    new GetQuotaRequest(domain, true, limit, offset, sortBy, sortAscending, refresh),
                    server);

            // Entries are kept in the order the response lists them, and the merge in
            // getAllQuotaUsages relies on that order being sortBy order.
            for (AccountQuotaInfo quotaInfo : resp.getAccountQuotas()) {
                result.add(new UserQuotaUsage(quotaInfo));
            }
            return result;
        }
        XMLElement req = new XMLElement(AdministrationConstants.GET_QUOTA_USAGE_REQUEST);
        req.addAttribute(AdministrationConstants.A_OFFSET, offset);
        req.addAttribute(AdministrationConstants.A_LIMIT, limit);
        req.addAttribute(AdministrationConstants.A_SORT_BY, sortBy);
        req.addAttribute(AdministrationConstants.A_SORT_ASCENDING, sortAscending);
        req.addAttribute(AdministrationConstants.A_REFRESH, refresh);
        req.addAttribute(AdministrationConstants.A_DOMAIN, domain);
        return delegateRequestToAllServers(req, sortBy, sortAscending, requester);
    }

    /**
     * Sends the same request to every mailbox server in parallel, joins the replies in server-list
     * order, then sorts the combined list with QuotaComparator so it can take part in the merge.
     * The auth token is obtained once from requester and shared by all tasks.
     */
    private LinkedList<UserQuotaUsage> delegateRequestToAllServers(final XMLElement request, String sortBy, boolean sortAscending, Account requester) throws ZimbraException {
        final ZAuthToken authToken = AuthProvider.getAuthToken(requester);
        // Limit and offset attributes of 0 are put on the request before it is shared with the
        // tasks.
        request.addAttribute(AdministrationConstants.A_LIMIT, 0);
        request.addAttribute(AdministrationConstants.A_OFFSET, 0);

        List<Server> servers = mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX);
        // At most ten servers are queried at once; further tasks wait in the pool's queue.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        List<Future<List<UserQuotaUsage>>> futures = new LinkedList<>();
        for (final Server server : servers) {
            futures.add(executor.submit(new Callable<List<UserQuotaUsage>>() {
                @Override
                public List<UserQuotaUsage> call() throws Exception {
                    String adminUrl = server.getAdminURL(AdministrationConstants.ADMIN_SERVICE_URI);

                    SoapTransport mTransport;
                    mTransport = new SoapTransport(adminUrl);
                    mTransport.setAuthToken(authToken);


                    SoapElement resp;
                    try {
                        // Each task sends its own clone, so concurrent transports never work on
                        // the one shared element.
                        resp = mTransport.invoke(request.clone());
                    } catch (Exception e) {
                        // The server name is added so that a failure reported through the future
                        // says which server failed.
                        throw new Exception("Error in retrieving quota usage from server " + server.getName(), e);
                    }
                    List<SoapElement> accountElts = resp.getPathElementList(new String[]{AdministrationConstants.E_ACCOUNT});
                    List<UserQuotaUsage> retList = new ArrayList<>();
                    for (SoapElement accountElt : accountElts) {
                        // Each account element's name, id, used and limit attributes become one
                        // quota entry.
                        UserQuotaUsage quota = new UserQuotaUsage(
                                new AccountQuotaInfo(
                                    accountElt.getAttribute(AdministrationConstants.A_NAME),
                                    accountElt.getAttribute(AdministrationConstants.A_ID),
                                    accountElt.getAttributeLong(AdministrationConstants.A_QUOTA_USED),
                                    accountElt.getAttributeLong(AdministrationConstants.A_QUOTA_LIMIT)
                                )
                        );
                        retList.add(quota);
                    }
                    return retList;
                }
            }));
        }

        // Waits for every task to finish before any result is read, so the get calls below do not
        // block.
        shutdownAndAwaitTermination(executor);

        LinkedList<UserQuotaUsage> retList = new LinkedList<>();
        for (Future<List<UserQuotaUsage>> future : futures) {
            List<UserQuotaUsage> result;
            try {
                // A task that threw surfaces here; the first failing server in list order aborts
                // the whole call with a ZimbraException, and the other results are discarded.
                result = future.get();
            } catch (Exception e) {
                throw new ZimbraException("Error in getting task execution result", e);
            }

            retList.addAll(result);
        }

        boolean sortByTotal = sortBy.equals("totalUsed");
        boolean sortByQuota = sortBy.equals("quotaLimit");
        boolean sortBypercent = sortBy.equals("percentUsed");
        boolean sortByAccount = sortBy.equals("account");
        Comparator<UserQuotaUsage> comparator = new QuotaComparator(sortByTotal, sortByQuota, sortBypercent, sortByAccount, sortAscending);
        // Sorting after joining is needed because each server's reply is ordered only within that
        // server.
        Collections.sort(retList, comparator);

        return retList;
    }

    /**
     * Stops the pool from taking new tasks and blocks for as long as the tasks run. If this thread
     * is interrupted while waiting, running tasks are cancelled and the interrupt flag is set
     * again instead of throwing, so the caller goes on to read the futures.
     */
    private void shutdownAndAwaitTermination(ExecutorService executor) throws ZimbraException {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
                throw new ZimbraException("Time out waiting for get quota usage result");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Orders entries by the single field whose flag is set, checked in the order total, quota,
     * account, percent; the result is negated for descending order.
     */
    private class QuotaComparator implements Comparator<UserQuotaUsage> {
        private final boolean sortByTotal;
        private final boolean sortByQuota;
        private final boolean sortByPercent;
        private final boolean sortByAccount;
        private final boolean sortAscending;

        public QuotaComparator(boolean sortByTotal, boolean sortByQuota, boolean sortByPercent, boolean sortByAccount, boolean sortAscending) {
            this.sortByTotal = sortByTotal;
            this.sortByQuota = sortByQuota;
            this.sortByPercent = sortByPercent;
            this.sortByAccount = sortByAccount;
            this.sortAscending = sortAscending;
        }

        @Override
        public int compare(UserQuotaUsage first, UserQuotaUsage second) {
            int comp = 0;
            if (sortByTotal){
                if (first.getUsed() > second.getUsed()) {
                    comp = 1;
                } else if (first.getUsed() < second.getUsed()) {
                    comp = -1;
                }
            } else if (sortByQuota) {

                long limitA = first.getLimit();
                long limitB = second.getLimit();
                // A limit of 0 ranks above any non-zero limit: comparing 0 with 500 gives 1, so
                // ascending order puts 0-limit accounts last and descending order puts them first.
                if (limitA == 0 && limitB != 0) {
                    comp = 1;
                } else if (limitA != 0 && limitB == 0) {
                    comp = -1;
                } else if (limitA > limitB) {
                    comp = 1;
                } else if (limitA < limitB) {
                    comp = -1;
                }
            } else if (sortByAccount) {
                // Names are compared ignoring case, so "bob" and "Bob" tie.
                comp = first.mName.compareToIgnoreCase(second.mName);
            } else if (sortByPercent) {
                double percentageA;
                // Percent is used over limit times 100, so 250 of 1000 gives 25.0; a limit of 0 or
                // less counts as 0.0 instead of being divided by.
                if (first.getLimit() > 0) {
                    percentageA = 100.0 * first.getUsed() / first.getLimit();
                } else {
                    percentageA = 0.0;
                }
                double percentageB;
                if (second.getLimit() > 0) {
                    percentageB = 100.0 * second.getUsed() / second.getLimit();
                } else {
                    percentageB = 0.0;
                }
                if (percentageA > percentageB) {
                    comp = 1;
                } else if (percentageA < percentageB) {
                    comp = -1;
                }

            }
            // Negating keeps 0 for ties, so equal entries stay equal in either direction.
            return sortAscending ? comp : -comp;
        }
    }

}
