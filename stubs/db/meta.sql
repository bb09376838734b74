-- Host stand-in: the platform's version table; the stand-in platform records no version.
create table if not exists t_bas_industry_version (fid varchar(36), fproductnumber varchar(100), fversion varchar(50), fupgradetime timestamp);
