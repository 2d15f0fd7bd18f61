# Stand-in of the flowMeans package (only what the FlowMeans plug-in template calls).
# Clusters the events for real: k-means into MaxN clusters, then merges the two closest
# clusters (Mahalanobis distance) until one is left; the number of clusters kept is the one
# before the largest jump of the merging distances, or NumC when given.
# Written from the call in the template (flowMeans(x, varNames, MaxN) and res@Label).

setClass("Cluster", representation(Label = "numeric", Mins = "numeric", MinsNumber = "numeric"))

# Distance of two clusters: the smaller Mahalanobis distance of one centre from the other cluster.
clusterDistance <- function(a, b) {
	d <- function(p, q) {
		S <- if (nrow(q) > ncol(q)) cov(q) else diag(ncol(q))
		S <- S + diag(1e-6, ncol(q))
		sqrt(mahalanobis(colMeans(p), colMeans(q), S))
	}
	min(d(a, b), d(b, a))
}

flowMeans <- function(x, varNames = NULL, MaxN = NA, NumC = NA, iter.max = 50, nstart = 10, Standardize = TRUE, ...) {
	if (!is.null(varNames)) x <- x[, varNames, drop = FALSE]
	x <- as.matrix(x)
	if (Standardize) {
		s <- apply(x, 2, sd)
		s[is.na(s) | s == 0] <- 1
		x <- sweep(sweep(x, 2, colMeans(x)), 2, s, "/")
	}
	if (is.na(MaxN)) MaxN <- 10
	K <- min(MaxN, nrow(unique(x)))
	label <- if (K > 1) kmeans(x, centers = K, iter.max = iter.max, nstart = nstart)$cluster else rep(1, nrow(x))
	levels <- list()
	levels[[K]] <- label
	mins <- numeric(0)
	while (length(unique(label)) > 1) {
		ids <- sort(unique(label))
		best <- c(Inf, 0, 0)
		for (i in 1:(length(ids) - 1)) for (j in (i + 1):length(ids)) {
			dist <- clusterDistance(x[label == ids[i], , drop = FALSE], x[label == ids[j], , drop = FALSE])
			if (dist < best[1]) best <- c(dist, ids[i], ids[j])
		}
		label[label == best[3]] <- best[2]
		label <- match(label, sort(unique(label)))
		mins <- c(mins, best[1])
		levels[[length(unique(label))]] <- label
	}
	# mins[m] is the distance of the merge from K-m+1 to K-m clusters; the first merge is
	# compared with 4 units (pieces of one cluster lie closer), so that all K clusters can be kept;
	# a later one with at least 1 unit, so that a merge of a few stray events makes no jump
	n <- if (!is.na(NumC)) min(NumC, K) else if (K == 1) 1 else {
		jumps <- mins / pmax(c(4, mins[-length(mins)]), 1)
		K - which.max(jumps) + 1
	}
	new("Cluster", Label = as.numeric(levels[[n]]), Mins = mins, MinsNumber = n)
}
