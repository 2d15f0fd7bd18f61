# flowMeans clustering of the events of a population.
# The FlowMeans plug-in fills in the data file, the parameters to cluster (the line after the
# list marker, once per parameter), the maximum number of clusters and the output file.
library(flowMeans)
data <- read.csv("FJ_DATA_FILE_PATH", check.names = FALSE)
res<-flowMeans(data, varNames = c(
FJ_LIST
"FJ_PARAM_NAME"
), MaxN = FJ_NUM_CLUSTERS)
write.csv(data.frame(FlowMeans = res@Label), "FJ_CSV_OUPUT_FILE", row.names = FALSE, quote = FALSE)
